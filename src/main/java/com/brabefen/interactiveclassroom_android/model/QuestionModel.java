/*
 * Holds one question (text, correct answer, analysis, number, score, type and options) and passes
 * it between Android components as a Parcelable. The parcel order differs from the field
 * declaration order: questionContent goes first and questionId fifth. The Parcel constructor and
 * writeToParcel must keep that same sequence. Options travel as a typed list through
 * OptionModel.CREATOR.
 */
package com.brabefen.interactiveclassroom_android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 习题
 */

public class QuestionModel implements Parcelable {
    /**
     * 题目id
     */
    public String questionId;
    /**
     * 题目
     */
    public String questionContent;
    /**
     * 题目正确答案
     */
    public String questionResult;
    /**
     * 题目解析
     */
    public String analysis;
    /**
     * 题目序号
     */
    public int    questionNumber;
    /**
     * 选项题可使用该字段
     */
    public List<OptionModel> questionOptionList;
    /**
     * 分数
     */
    public double questionScore;
    //题目类型编码
    public String questionTypeCode;
    public String questionResultText;
    public boolean isCheck;
    public String questionTypeName;
    //是否是选择题
    public boolean choiceType;
    //是否多选
    public boolean multiple;

    /**
     * Leaves all fields at their defaults, including a null questionOptionList.
     */
    public QuestionModel() {
    }

    /**
     * Reads field by field in the order writeToParcel writes. Booleans decode as != 0, and an
     * options list written as null reads back null.
     */
    protected QuestionModel(Parcel in) {
        questionContent = in.readString();
        questionResult = in.readString();
        analysis = in.readString();
        questionNumber = in.readInt();
        questionId = in.readString();
        isCheck = in.readByte() != 0;
        questionOptionList = in.createTypedArrayList(OptionModel.CREATOR);
        multiple = in.readByte() != 0;
        questionScore = in.readDouble();
        questionTypeCode = in.readString();
        questionResultText = in.readString();
        questionTypeName = in.readString();
        choiceType = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. Booleans are written as 1 or 0, and a null questionOptionList is recorded
     * as null rather than as empty.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(questionContent);
        dest.writeString(questionResult);
        dest.writeString(analysis);
        dest.writeInt(questionNumber);
        dest.writeString(questionId);
        dest.writeByte((byte) (isCheck ? 1 : 0));
        dest.writeTypedList(questionOptionList);
        dest.writeByte((byte) (multiple ? 1 : 0));
        dest.writeDouble(questionScore);
        dest.writeString(questionTypeCode);
        dest.writeString(questionResultText);
        dest.writeString(questionTypeName);
        dest.writeByte((byte) (choiceType ? 1 : 0));
    }

    /**
     * Factory the Parcel system calls to rebuild a QuestionModel or to allocate an array of them.
     */
    public static final Creator<QuestionModel> CREATOR = new Creator<QuestionModel>() {
        @Override
        public QuestionModel createFromParcel(Parcel in) {
            return new QuestionModel(in);
        }

        @Override
        public QuestionModel[] newArray(int size) {
            return new QuestionModel[size];
        }
    };
}
