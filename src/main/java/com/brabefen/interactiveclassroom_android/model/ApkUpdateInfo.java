/*
 * Plain bean describing the newest installable package. It holds an integer version code that can
 * be compared numerically, a display name, a download address, and the package size, which is kept
 * as text rather than a number.
 */
package com.brabefen.interactiveclassroom_android.model;

/**
 * 最新安装包信息
 */
public class ApkUpdateInfo {
    /**
     * 版本号
     */
    private int versionCode;
    /**
     * 版本名称
     */
    private String vname;
    /**
     * 安装包下载地址
     */
    private String url;
    /**
     * 安装包大小（字节）
     */
    private String fileSize;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVname() {
        return vname;
    }

    public void setVname(String vname) {
        this.vname = vname;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}
