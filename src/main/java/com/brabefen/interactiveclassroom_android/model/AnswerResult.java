/*
 * A Parcelable wrapper that pairs paper and respondent identifiers with a list of AnswerListModel
 * entries. The four Strings and then the list are written and read in one fixed order, which both
 * methods must keep.
 */
package com.brabefen.interactiveclassroom_android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AnswerResult implements Parcelable {

    /**
     * 试卷id
     */
    public String     paperId;
    public String     respondentsId;
    /**
     * 学生 uuid
     */
    public String     businessId;
    public String     businessGroupId;
    public List<AnswerListModel> answerResultList = new ArrayList<>();

    protected AnswerResult(Parcel in) {
        paperId = in.readString();
        respondentsId = in.readString();
        businessId = in.readString();
        businessGroupId = in.readString();
        // Each entry is rebuilt through AnswerListModel.CREATOR, so any change to that class's
        // parcel layout carries through here; a list written as null reads back null, replacing
        // the empty-list default.
        answerResultList = in.createTypedArrayList(AnswerListModel.CREATOR);
    }

    public static final Creator<AnswerResult> CREATOR = new Creator<AnswerResult>() {
        @Override
        public AnswerResult createFromParcel(Parcel in) {
            return new AnswerResult(in);
        }

        @Override
        public AnswerResult[] newArray(int size) {
            return new AnswerResult[size];
        }
    };

    public AnswerResult() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paperId);
        dest.writeString(respondentsId);
        dest.writeString(businessId);
        dest.writeString(businessGroupId);
        dest.writeTypedList(answerResultList);
    }

}
