/*
 * Holds one student's id, avatar and name together with their list of answer results, and is
 * Parcelable so it can be passed between Android components. The Parcel constructor reads the
 * three strings and then the typed list in exactly the order writeToParcel writes them.
 */
package com.brabefen.interactiveclassroom_android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StuAnswerModel implements Parcelable {
    public String studentId;
    public String studentAvatar;
    public String studentName;
    public ArrayList<AnswerListModel> answerResultList;

    public StuAnswerModel() {
    }

    /**
     * Reads from a Parcel, for CREATOR, subclasses or package code; fastjson uses the public
     * no-argument constructor.
     */
    protected StuAnswerModel(Parcel in) {
        studentId = in.readString();
        studentAvatar = in.readString();
        studentName = in.readString();
        // Builds a new ArrayList through AnswerListModel.CREATOR, so the element type must stay
        // Parcelable and match what writeTypedList wrote.
        answerResultList = in.createTypedArrayList(AnswerListModel.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(studentId);
        dest.writeString(studentAvatar);
        dest.writeString(studentName);
        dest.writeTypedList(answerResultList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StuAnswerModel> CREATOR = new Creator<StuAnswerModel>() {
        @Override
        public StuAnswerModel createFromParcel(Parcel in) {
            return new StuAnswerModel(in);
        }

        @Override
        public StuAnswerModel[] newArray(int size) {
            return new StuAnswerModel[size];
        }
    };
}
