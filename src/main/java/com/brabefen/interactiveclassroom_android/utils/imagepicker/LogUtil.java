/*
 * Writes every debug message under one fixed tag, so filtering logcat by that tag shows them all.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.util.Log;

/**
 * 调试日志
 */
public class LogUtil {

    private static final String TAG = "interactiveclassroom";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
