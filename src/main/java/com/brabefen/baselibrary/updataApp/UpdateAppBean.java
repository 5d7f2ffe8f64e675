/*
 * Carries one download request from UpdateAppManager to DownloadService: where to fetch the file,
 * where to save it, which HttpManager performs the transfer, and whether progress is shown.
 */
package com.brabefen.baselibrary.updataApp;

import java.io.Serializable;

/**
 * 新版本下载信息
 */
public class UpdateAppBean implements Serializable {
    /**
     * 安装包下载地址
     */
    private String apkFileUrl;
    /**
     * 下载目录，安装包存放在 targetPath/newVersion 下
     */
    private String targetPath;
    /**
     * 新版本名称
     */
    private String newVersion;
    /**
     * 网络请求
     */
    private HttpManager httpManager;
    /**
     * 是否不显示下载进度通知
     */
    private boolean dismissNotificationProgress;

    public String getApkFileUrl() {
        return apkFileUrl;
    }

    /**
     * The URL's last path segment becomes the file name when it ends in .apk.
     */
    public void setApkFileUrl(String apkFileUrl) {
        this.apkFileUrl = apkFileUrl;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getNewVersion() {
        return newVersion;
    }

    /**
     * It is joined to targetPath with new File(parent, child), which throws NullPointerException
     * when the version is null.
     */
    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public HttpManager getHttpManager() {
        return httpManager;
    }

    /**
     * DownloadService calls download on this object directly, so it has to be set before starting.
     */
    public void setHttpManager(HttpManager httpManager) {
        this.httpManager = httpManager;
    }

    public boolean isDismissNotificationProgress() {
        return dismissNotificationProgress;
    }

    /**
     * The setter has no "set" prefix; passing true hides the progress and install notifications.
     */
    public void dismissNotificationProgress(boolean dismissNotificationProgress) {
        this.dismissNotificationProgress = dismissNotificationProgress;
    }
}
