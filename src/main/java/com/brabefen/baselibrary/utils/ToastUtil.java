/*
 * Shows a short toast; Toast needs to be called from a thread with a Looper, normally the main
 * thread.
 */
package com.brabefen.baselibrary.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具
 */
public class ToastUtil {

    public static void showShortMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
