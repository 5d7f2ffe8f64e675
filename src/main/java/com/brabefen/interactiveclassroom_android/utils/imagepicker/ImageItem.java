/*
 * A Parcelable image record passed between pages and kept in the shared selection. Its identity is
 * its path alone.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一张图片：本地路径或网络地址，说明文字，字节大小，服务器文件id。
 * 两个 ImageItem 的 path 相同即视为同一张图片（打包传递后的副本也能在已选列表中找到）。
 */
public class ImageItem implements Parcelable {

    public String path;   //本地路径或网络地址
    public String name;   //文件名或说明文字
    public long size;     //图片大小（字节）
    public String id;     //服务器文件id

    public ImageItem() {
    }

    public ImageItem(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public ImageItem(String path, String name, String id) {
        this.path = path;
        this.name = name;
        this.id = id;
    }

    /**
     * Reads fields in the same order writeToParcel writes them (path, name, size, id). Changing
     * one side without the other corrupts every copy.
     */
    protected ImageItem(Parcel in) {
        path = in.readString();
        name = in.readString();
        size = in.readLong();
        id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeString(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Only path is compared, so name, size and id may differ, and two items with a null path
        // are equal. ImagePicker's contains and remove rely on this.
        if (this == o) return true;
        if (!(o instanceof ImageItem)) return false;
        String otherPath = ((ImageItem) o).path;
        return path == null ? otherPath == null : path.equals(otherPath);
    }

    @Override
    public int hashCode() {
        // Hashes path alone, so equal items always share a hash.
        return path == null ? 0 : path.hashCode();
    }
}
