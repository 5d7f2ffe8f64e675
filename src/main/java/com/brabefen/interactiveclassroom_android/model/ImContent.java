/*
 * Carries one classroom message's fields (type code, class, interaction, teacher name and image,
 * and two content strings) between Android components as a Parcelable. It has getters and setters
 * for code that builds or reads it. The parcel order is set by the constructor and writeToParcel,
 * not by field declaration order: classroomType is declared first but travels sixth. classroomType
 * is a nullable Integer, so a missing type code stays distinct from every real value.
 */
package com.brabefen.interactiveclassroom_android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ImContent implements Parcelable {
    /**
     * classroomType:定义IM消息类型，取值见 Constants.ClassType
     */
    private Integer classroomType;
    /**
     * 班级id
     */
    private String  classroomId;
    /**
     * 互动id
     */
    private String  interactionId;
    /**
     * 老师名字
     */
    private String  teacherName;
    /**
     * 老师头像
     */
    private String  teacherImg;
    /*互动内容*/
    private String  interactionContent;
    private String content;

    public ImContent() {
    }

    /**
     * Must read in exactly the sequence writeToParcel writes; readValue with Integer's class
     * loader restores classroomType and returns null when null was written.
     */
    protected ImContent(Parcel in) {
        classroomId = in.readString();
        interactionId = in.readString();
        teacherName = in.readString();
        teacherImg = in.readString();
        interactionContent = in.readString();
        classroomType=(Integer) in.readValue(Integer.class.getClassLoader());
        content=in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(classroomId);
        dest.writeString(interactionId);
        dest.writeString(teacherName);
        dest.writeString(teacherImg);
        dest.writeString(interactionContent);
        dest.writeValue(classroomType);
        dest.writeString(content);

    }

    /**
     * Returns 0 since no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getClassroomType() {
        return classroomType;
    }

    public void setClassroomType(Integer classroomType) {
        this.classroomType = classroomType;
    }

    public String getClassroomId() {
        return classroomId;
    }

    public void setClassroomId(String classroomId) {
        this.classroomId = classroomId;
    }

    public String getInteractionId() {
        return interactionId;
    }

    public void setInteractionId(String interactionId) {
        this.interactionId = interactionId;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public String getTeacherImg() {
        return teacherImg;
    }

    public void setTeacherImg(String teacherImg) {
        this.teacherImg = teacherImg;
    }

    public String getInteractionContent() {
        return interactionContent;
    }

    public void setInteractionContent(String interactionContent) {
        this.interactionContent = interactionContent;
    }

    /**
     * Includes all seven fields, printing unset ones as the text null.
     */
    @Override
    public String toString() {
        return "ImContent{" +
                "classroomType=" + classroomType +
                ", classroomId='" + classroomId + '\'' +
                ", interactionId='" + interactionId + '\'' +
                ", teacherName='" + teacherName + '\'' +
                ", teacherImg='" + teacherImg + '\'' +
                ", interactionContent='" + interactionContent + '\'' +
                ", content='" + content + '\'' +
                '}';
    }


    /**
     * Factory the Parcel system calls to rebuild an ImContent or to allocate an array of them.
     */
    public static final Creator<ImContent> CREATOR = new Creator<ImContent>() {
        @Override
        public ImContent createFromParcel(Parcel in) {
            return new ImContent(in);
        }

        @Override
        public ImContent[] newArray(int size) {
            return new ImContent[size];
        }
    };
}
