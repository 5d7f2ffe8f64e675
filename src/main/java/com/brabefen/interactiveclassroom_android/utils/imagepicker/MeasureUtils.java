/*
 * Reads the system status-bar height from the platform's own dimension resource.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.app.Activity;

/**
 * 尺寸测量
 */
public class MeasureUtils {

    /**
     * 状态栏高度（像素），取不到时为 0
     */
    public static int getStatusHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The value is converted to pixels for the current density; a 24dp value at density 3.0
        // gives 72.
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
