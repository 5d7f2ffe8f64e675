/*
 * One option of a multiple-choice question or a vote: its letter key, its text and whether it is
 * selected. It implements Parcelable so option lists can be passed between components, writing two
 * strings and then a byte.
 */
package com.brabefen.interactiveclassroom_android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选择题、投票的选项
 */
public class OptionModel implements Parcelable {
    /**
     * 选项 A、B、C...
     */
    public String optionKey;
    /**
     * 选项内容
     */
    public String optionValue;
    /**
     * 是否选中
     */
    public boolean isCheck;

    public OptionModel() {
    }

    protected OptionModel(Parcel in) {
        optionKey = in.readString();
        optionValue = in.readString();
        // The flag travels as a single byte, 1 for true and 0 for false; on reading, any nonzero
        // byte counts as true.
        isCheck = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(optionKey);
        dest.writeString(optionValue);
        dest.writeByte((byte) (isCheck ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OptionModel> CREATOR = new Creator<OptionModel>() {
        @Override
        public OptionModel createFromParcel(Parcel in) {
            return new OptionModel(in);
        }

        @Override
        public OptionModel[] newArray(int size) {
            return new OptionModel[size];
        }
    };
}
