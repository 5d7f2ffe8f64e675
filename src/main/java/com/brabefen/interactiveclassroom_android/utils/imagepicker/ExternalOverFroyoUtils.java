/*
 * Builds a File under the app's cache directory, choosing external storage when it is mounted and
 * internal storage otherwise.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 应用的磁盘缓存目录：存储卡可用时用外部缓存目录（Android 2.2 起提供），否则用内部缓存目录
 */
public class ExternalOverFroyoUtils {

    /**
     * 缓存目录下名为 fileName 的文件
     */
    public static File getDiskCacheDir(Context context, String fileName) {
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        // Only builds the path; nothing is created on disk, so callers create the file themselves.
        return new File(cacheDir, fileName);
    }
}
