/*
 * Pairs a question with its answer result so a wrong question can be redone, and passes both
 * between components as one Parcelable.
 */
package com.brabefen.interactiveclassroom_android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 错题重做model
 */
public class WrongJobModel implements Parcelable{
    public QuestionModel paperQuestion;
    public AnswerListModel answerResult;

    public WrongJobModel() {
    }

    protected WrongJobModel(Parcel in) {
        // readParcelable needs a class loader that can find the nested class. The reads must match
        // the writes below: question first, then result.
        paperQuestion = in.readParcelable(QuestionModel.class.getClassLoader());
        answerResult = in.readParcelable(AnswerListModel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the object's class name ahead of its data, so the reader can
        // find the right CREATOR.
        dest.writeParcelable(paperQuestion, flags);
        dest.writeParcelable(answerResult, flags);
    }

    public static final Parcelable.Creator<WrongJobModel> CREATOR = new Parcelable.Creator<WrongJobModel>() {
        @Override
        public WrongJobModel createFromParcel(Parcel in) {
            return new WrongJobModel(in);
        }

        @Override
        public WrongJobModel[] newArray(int size) {
            return new WrongJobModel[size];
        }
    };
}
