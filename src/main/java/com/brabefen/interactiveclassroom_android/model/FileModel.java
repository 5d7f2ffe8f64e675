/*
 * Describes one file attached to a question or answer, such as an answer image, a teacher
 * explanation or a note overlay. It implements Parcelable so it can be passed between Android
 * components. Its fields are one string followed by four ints.
 */
package com.brabefen.interactiveclassroom_android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文件信息（答案图片、教师讲解、解析、笔记等）
 */
public class FileModel implements Parcelable {
    /**
     * 文件id
     */
    public String fileId;
    /**
     * 文件类型 1-图片 3-笔记辅助线文件
     */
    public int fileType;
    /**
     * 业务类型 3-解析 6-学生答案 8-教师讲解 9-教师笔记
     */
    public int businessType;
    /**
     * 文件高度
     */
    public int fileHeight;
    /**
     * 排序
     */
    public int sort;

    public FileModel() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; any new field must go at the
     * same position in both, or every later value shifts.
     */
    protected FileModel(Parcel in) {
        fileId = in.readString();
        fileType = in.readInt();
        businessType = in.readInt();
        fileHeight = in.readInt();
        sort = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileId);
        dest.writeInt(fileType);
        dest.writeInt(businessType);
        dest.writeInt(fileHeight);
        dest.writeInt(sort);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FileModel> CREATOR = new Creator<FileModel>() {
        @Override
        public FileModel createFromParcel(Parcel in) {
            return new FileModel(in);
        }

        @Override
        public FileModel[] newArray(int size) {
            return new FileModel[size];
        }
    };
}
