/*
 * Result of a file upload: the new file id and the name the file was uploaded under.
 */
package com.brabefen.interactiveclassroom_android.model;

/**
 * 上传文件后返回的文件id
 */
public class IdModel {
    public String id;
    /**
     * 上传时的文件名
     */
    public String dataName;
}
