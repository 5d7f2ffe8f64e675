/*
 * Holds one question's answer and marking state for a student and passes it between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor handle the same twenty-four
 * fields in the same order. Any field that is added, removed or moved must change in both places
 * together, or every later field is read from the wrong position. Files attached to the answer and
 * to its marking travel as typed lists of FileModel, and each boolean travels as a single byte.
 */
package com.brabefen.interactiveclassroom_android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 主观题答案
 */
public class AnswerListModel implements Parcelable {

    public String      id;
    /**
     * 习题id
     */
    public String      questionId;
    /**
     * 排序，题目序号
     */
    public int         orderNum;
    /**
     * 是否写答案，是否检查批改
     *  答题类型 0-仅有后续标记信息;
     *  1-仅有提交答案信息
     *  2-既有提交答案又有后续标记信息
     */
    public int         resultType;
    /**
     * 学生答案canvas
     */
    public String      canvasId;
    /**
     * canvas画布高度
     */
    public int         canvasHeight;
    public String      questionTypeCode;
    public double      questionScore;
    /**
     * 单选题答案结果
     */
    public String      examineeAnswer;
    /**
     * 题目
     */
    public String      questionContent;
    /**
     * 题目结果
     */
    public String      questionResult;
    /**
     * 题目解析
     */
    public String      analysis;
    /**
     * 学生答案canvas base64数据
     */
    public String      canvasBase64;
    /**
     * 检查结果分数
     */
    public double      score;
    public String      checkResultId;
    /**
     * 检查结果高度
     */
    public int         checkResultHeight;
    /**
     * 对错level
     */
    public int         hookLevel;
    /**
     * 对错
     */
    public String      checkResultType;
    /**
     * 主观题答案文件
     */
    public List<FileModel> answerFileList = new ArrayList<>();
    /**
     * 批改文件
     */
    public List<FileModel> answerScoreFileList;
    /**
     * 根据结束时间判断是否提交过
     */
    public boolean     isFinish;
    public String questionTypeName;
    //是否是选择题
    public boolean choiceType;
    //是否多选
    public boolean multiple;

    /**
     * Leaves every field at its default (null, 0, false) except answerFileList, which starts as an
     * empty list; answerScoreFileList stays null.
     */
    public AnswerListModel() {
    }

    /**
     * Reads in the same order writeToParcel writes. A list written as null comes back null from
     * createTypedArrayList, so answerFileList can be null after a round trip even though its
     * initializer makes it empty. Bytes decode with != 0, so any non-zero byte means true.
     */
    protected AnswerListModel(Parcel in) {
        id = in.readString();
        questionId = in.readString();
        orderNum = in.readInt();
        resultType = in.readInt();
        canvasId = in.readString();
        canvasHeight = in.readInt();
        questionTypeCode = in.readString();
        questionScore = in.readDouble();
        examineeAnswer = in.readString();
        questionContent = in.readString();
        questionResult = in.readString();
        analysis = in.readString();
        canvasBase64 = in.readString();
        score = in.readDouble();
        checkResultId = in.readString();
        checkResultHeight = in.readInt();
        hookLevel = in.readInt();
        checkResultType = in.readString();
        answerFileList = in.createTypedArrayList(FileModel.CREATOR);
        answerScoreFileList = in.createTypedArrayList(FileModel.CREATOR);
        isFinish = in.readByte() != 0;
        questionTypeName = in.readString();
        choiceType = in.readByte() != 0;
        multiple = in.readByte() != 0;
    }

    /**
     * Parcel entry point that rebuilds instances, including the entries of AnswerResult's typed
     * list.
     */
    public static final Creator<AnswerListModel> CREATOR = new Creator<AnswerListModel>() {
        @Override
        public AnswerListModel createFromParcel(Parcel in) {
            return new AnswerListModel(in);
        }

        @Override
        public AnswerListModel[] newArray(int size) {
            return new AnswerListModel[size];
        }
    };

    /**
     * Sets only questionId; all other fields keep the defaults described for the no-argument
     * constructor.
     */
    public AnswerListModel(String questionId) {
        this.questionId = questionId;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. Each boolean is written as 1 or 0, and both FileModel lists go through
     * writeTypedList, which records a null list as null rather than as empty.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(questionId);
        dest.writeInt(orderNum);
        dest.writeInt(resultType);
        dest.writeString(canvasId);
        dest.writeInt(canvasHeight);
        dest.writeString(questionTypeCode);
        dest.writeDouble(questionScore);
        dest.writeString(examineeAnswer);
        dest.writeString(questionContent);
        dest.writeString(questionResult);
        dest.writeString(analysis);
        dest.writeString(canvasBase64);
        dest.writeDouble(score);
        dest.writeString(checkResultId);
        dest.writeInt(checkResultHeight);
        dest.writeInt(hookLevel);
        dest.writeString(checkResultType);
        dest.writeTypedList(answerFileList);
        dest.writeTypedList(answerScoreFileList);
        dest.writeByte((byte) (isFinish ? 1 : 0));
        dest.writeString(questionTypeName);
        dest.writeByte((byte) (choiceType ? 1 : 0));
        dest.writeByte((byte) (multiple ? 1 : 0));
    }
}
