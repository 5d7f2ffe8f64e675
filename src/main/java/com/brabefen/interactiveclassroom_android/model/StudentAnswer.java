/*
 * Carries one student's answer to an interaction back to the teacher, including the content,
 * whether it is right, attached files and an image as base64. It is Parcelable so it can be passed
 * between components. The Parcel constructor and writeToParcel both walk the fields in declaration
 * order, and the two must stay identical.
 */
package com.brabefen.interactiveclassroom_android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 回调老师的model
 */
public class StudentAnswer implements Parcelable{
    public String creatorId;//创建者id
    public String interactionId;//作业ID
    public int classroomType;//课堂互动类型
    public String interactionContent;//作业答案
    public boolean right;//答案是否正确
    public String contentId;//内容id
    public int contentHeight;//内容的高度
    public List<FileModel> fileList;//文件
    public String interactionBase64;//图片base64

    public StudentAnswer() {
    }

    protected StudentAnswer(Parcel in) {
        creatorId = in.readString();
        interactionId = in.readString();
        // classroomType and contentHeight are written as full ints, so the read width must match
        // or every later field shifts.
        classroomType = in.readInt();
        interactionContent = in.readString();
        // right is stored as one byte, 1 for true, and any nonzero byte reads back as true.
        right = in.readByte() != 0;
        contentId = in.readString();
        contentHeight = in.readInt();
        // fileList is rebuilt into a new list through FileModel.CREATOR.
        fileList = in.createTypedArrayList(FileModel.CREATOR);
        interactionBase64 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(creatorId);
        dest.writeString(interactionId);
        dest.writeInt(classroomType);
        dest.writeString(interactionContent);
        dest.writeByte((byte) (right ? 1 : 0));
        dest.writeString(contentId);
        dest.writeInt(contentHeight);
        dest.writeTypedList(fileList);
        dest.writeString(interactionBase64);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StudentAnswer> CREATOR = new Creator<StudentAnswer>() {
        @Override
        public StudentAnswer createFromParcel(Parcel in) {
            return new StudentAnswer(in);
        }

        @Override
        public StudentAnswer[] newArray(int size) {
            return new StudentAnswer[size];
        }
    };
}
