/*
 * A mutable bean with a private field, a getter and a setter for each of fifteen values describing
 * one interaction submission. The values cover the classroom and interaction it belongs to, its
 * creator, content type, id and text, attached answer files and their heights, and the note file,
 * type and height. It holds no logic and does no serialization of its own. Readers get exactly the
 * values that were set, and unset fields keep their Java defaults.
 */
package com.brabefen.interactiveclassroom_android.model;

import java.util.List;

/**
 * 用于上传任务信息，修改答案
 */

public class InterActionHttp {

    /**
     *(classroomType,) Integer  班级上课过程中互动类型
     *(classroomId)  String   班级id
     *(interactionId)String  互动id
     *(creatorId)    String  创建人id
     *(interactionContent) String   互动内容
     *(contentType)    Integer type  提交类型
     *(contentId)      String    提交内容Id
     *(text)           String     不定项、主观
     */

    private int classroomType;
    private String classroomId;
    private String contentId;
    private String creatorId;
    private String interactionContent;
    private String interactionId;
    /**
     * Defaults to 0 when never set; the Constants.ContentType values run from 1 to 3, so 0 matches
     * none of them.
     */
    private int contentType;
    private String id;
    private String text;
    private String noteFileId;//学生笔记id
    /**
     * There is no initializer, so getFileList returns null until setFileList is called. The setter
     * stores the passed list itself, so later changes to that list show through the getter.
     */
    private List<FileModel>fileList;//答案文件列表
    private int contentHeight;//主观题答案高度
    private int noteType;
    private int noteHeight;//笔记高度
    private String fileType;//学生答案文件编码

    public int getContentHeight() {
        return contentHeight;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public List<FileModel> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileModel> fileList) {
        this.fileList = fileList;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getClassroomId() {
        return classroomId;
    }

    public void setClassroomId(String classroomId) {
        this.classroomId = classroomId;
    }

    public String getInteractionContent() {
        return interactionContent;
    }

    public void setInteractionContent(String interactionContent) {
        this.interactionContent = interactionContent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * classroomType is a primitive int, so an unset value reads 0, which no Constants.ClassType
     * member uses; ImContent keeps the same code as a nullable Integer instead.
     */
    public int getClassroomType() {
        return classroomType;
    }

    public void setClassroomType(int classroomType) {
        this.classroomType = classroomType;
    }

    public String getInteractionId() {
        return interactionId;
    }

    public void setInteractionId(String interactionId) {
        this.interactionId = interactionId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getNoteFileId() {
        return noteFileId;
    }

    public void setNoteFileId(String noteFileId) {
        this.noteFileId = noteFileId;
    }

    public int getNoteHeight() {
        return noteHeight;
    }

    public void setNoteHeight(int noteHeight) {
        this.noteHeight = noteHeight;
    }

    public int getNoteType() {
        return noteType;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }
}
