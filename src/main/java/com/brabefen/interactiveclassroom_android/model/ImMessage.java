/*
 * Carries one socket message: its JSON content, a type that is connect, disconnect or a class id,
 * the creation time, the sender and receiver ids, and two integer flags. It implements Parcelable
 * so a message can be passed between components. writeToParcel and the Parcel constructor use the
 * same order, five strings and then two ints.
 */
package com.brabefen.interactiveclassroom_android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * socket消息（messageevent）
 */
public class ImMessage implements Parcelable {
    /**
     * 消息内容：ImContent的json
     */
    private String content;
    /**
     * 消息类型：connect、disconnect 或 班级id
     */
    private String type;
    /**
     * Kept as the raw string received; nothing in this class parses it.
     */
    private String createdTime;
    /**
     * 发送人id
     */
    private String fromId;
    /**
     * 接收人id
     */
    private String toId;
    private int sendSelf;
    private int oneToMany;

    public ImMessage() {
    }

    /**
     * This order mirrors writeToParcel exactly; swapping two reads would silently put one string
     * into another field, such as type into content.
     */
    protected ImMessage(Parcel in) {
        content = in.readString();
        type = in.readString();
        createdTime = in.readString();
        fromId = in.readString();
        toId = in.readString();
        sendSelf = in.readInt();
        oneToMany = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(type);
        dest.writeString(createdTime);
        dest.writeString(fromId);
        dest.writeString(toId);
        dest.writeInt(sendSelf);
        dest.writeInt(oneToMany);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild single messages and message arrays from a Parcel.
     */
    public static final Creator<ImMessage> CREATOR = new Creator<ImMessage>() {
        @Override
        public ImMessage createFromParcel(Parcel in) {
            return new ImMessage(in);
        }

        @Override
        public ImMessage[] newArray(int size) {
            return new ImMessage[size];
        }
    };

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public int getSendSelf() {
        return sendSelf;
    }

    public void setSendSelf(int sendSelf) {
        this.sendSelf = sendSelf;
    }

    public int getOneToMany() {
        return oneToMany;
    }

    public void setOneToMany(int oneToMany) {
        this.oneToMany = oneToMany;
    }
}
