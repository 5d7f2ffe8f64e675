/*
 * A click listener that passes a click on to onNoDoubleClick only when at least 1000 ms have
 * passed since the last click it let through.
 */
package com.brabefen.interactiveclassroom_android.view;

import android.view.View;

/**
 * 防重复点击：距上次生效的点击不到1秒的点击被忽略
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starts at 0, so the first click always passes because the current time is far above 1000.
     */
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long time = System.currentTimeMillis();
        // Clicks at 0 ms and 1000 ms both pass, while one at 999 ms is dropped. A dropped click
        // does not reset the timer.
        if (time - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = time;
            onNoDoubleClick(v);
        }
    }

    protected abstract void onNoDoubleClick(View v);
}
