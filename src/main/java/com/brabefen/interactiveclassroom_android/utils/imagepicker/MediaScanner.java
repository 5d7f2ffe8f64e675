/*
 * Wraps one MediaScannerConnection to scan a single file. It connects, scans once connected and
 * disconnects when the scan completes.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * 通知媒体库扫描新文件（如拍的照片），扫描后图片出现在系统相册和图片选择器中。
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection mConnection;
    private String mPath;
    private String mMimeType;

    public MediaScanner(Context context) {
        mConnection = new MediaScannerConnection(context, this);
    }

    /**
     * 连接扫描服务，连上后扫描该文件
     */
    public void scanFile(String path, String mimeType) {
        // Path and type are stored before connecting because the scan runs later, in
        // onMediaScannerConnected. A second call before the connection is made overwrites them, so
        // only the last file is scanned.
        mPath = path;
        mMimeType = mimeType;
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        mConnection.scanFile(mPath, mMimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects after one file, so each scanFile call makes its own connection.
        mConnection.disconnect();
    }

    /**
     * 页面关闭时断开扫描服务
     */
    public void unScanFile() {
        mConnection.disconnect();
    }
}
