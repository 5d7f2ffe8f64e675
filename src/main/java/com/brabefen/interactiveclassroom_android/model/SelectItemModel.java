/*
 * Holds one selection question, with its options, text, answer, analysis, attached files and
 * student answer records, and passes it between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order. CREATOR connects
 * that constructor to the platform.
 */
package com.brabefen.interactiveclassroom_android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SelectItemModel implements Parcelable {
    public String questionTypeId;
    public String title;
    public List<OptionModel> optionList;
    public boolean multiple;
    public String questionOption;
    public String questionText;
    public String answerText;
    public String analysisText;
    public List<FileModel> fileList;
    public List<StudentAnswer> recordList;
    public String questionOptionName;
    public boolean choiceType;

    public SelectItemModel() {

    }

    protected SelectItemModel(Parcel in) {
        // The read order follows writeToParcel, not the order the fields are declared in: the
        // option list comes first, then title. A new field must go at the same spot in both
        // methods.
        optionList = in.createTypedArrayList(OptionModel.CREATOR);
        title = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false, matching the writes in
        // writeToParcel.
        multiple = in.readByte() != 0;
        questionTypeId = in.readString();
        questionOption = in.readString();
        questionText = in.readString();
        answerText = in.readString();
        analysisText = in.readString();
        fileList = in.createTypedArrayList(FileModel.CREATOR);
        // Each nested list is rebuilt through the CREATOR of its element type, so StudentAnswer
        // must stay Parcelable.
        recordList = in.createTypedArrayList(StudentAnswer.CREATOR);
        questionOptionName = in.readString();
        choiceType = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(optionList);
        dest.writeString(title);
        dest.writeByte((byte) (multiple ? 1 : 0));
        dest.writeString(questionTypeId);
        dest.writeString(questionOption);
        dest.writeString(questionText);
        dest.writeString(answerText);
        dest.writeString(analysisText);
        dest.writeTypedList(fileList);
        dest.writeTypedList(recordList);
        dest.writeString(questionOptionName);
        dest.writeByte((byte) (choiceType ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SelectItemModel> CREATOR = new Parcelable.Creator<SelectItemModel>() {
        @Override
        public SelectItemModel createFromParcel(Parcel in) {
            return new SelectItemModel(in);
        }

        @Override
        public SelectItemModel[] newArray(int size) {
            return new SelectItemModel[size];
        }
    };
}
