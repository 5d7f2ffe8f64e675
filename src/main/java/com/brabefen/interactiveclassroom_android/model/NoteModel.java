/*
 * Note record with public id, size, state, user id and file name.
 */
package com.brabefen.interactiveclassroom_android.model;

/**
 * 笔记
 */

public class NoteModel {

    public String id;
    public int size;
    public int state;//状态
    public String userid;//用户ID
    public String filename;//文件名称

}
