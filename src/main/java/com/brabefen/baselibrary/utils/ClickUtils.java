/*
 * Keeps one static timestamp shared by every caller. Each call updates it, so with calls at 0, 400
 * and 800 ms the second and third both report true.
 */
package com.brabefen.baselibrary.utils;

/**
 * 防止快速重复点击
 */
public class ClickUtils {

    private static final long MIN_INTERVAL = 500;
    private static long lastClickTime;

    /**
     * 距上一次调用不到500毫秒时为true
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        boolean fast = time - lastClickTime < MIN_INTERVAL;
        lastClickTime = time;
        return fast;
    }
}
