/*
 * Collects crop settings in a Bundle under app-prefixed keys and starts a crop activity for a
 * result. getOutput reads the result Uri back out. The key strings here must match the ones the
 * crop activity reads and writes.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.yalantis.ucrop.UCrop;

/**
 * 启动裁剪页 MyUCropActivity 的构建器，参数名用本应用的前缀（与 MyUCropActivity 读取的一致）。
 * 结果以 UCrop.REQUEST_CROP 返回到启动它的页面的 onActivityResult。
 */
public class MyUCrop {

    /**
     * Every key below is built from this prefix; changing it changes every key the crop page must
     * read.
     */
    private static final String EXTRA_PREFIX = "com.brabefen.interactiveclassroom_android";

    public static final String EXTRA_INPUT_URI = EXTRA_PREFIX + ".InputUri";
    public static final String EXTRA_OUTPUT_URI = EXTRA_PREFIX + ".OutputUri";
    public static final String EXTRA_ASPECT_RATIO_X = EXTRA_PREFIX + ".AspectRatioX";
    public static final String EXTRA_ASPECT_RATIO_Y = EXTRA_PREFIX + ".AspectRatioY";
    public static final String EXTRA_MAX_SIZE_X = EXTRA_PREFIX + ".MaxSizeX";
    public static final String EXTRA_MAX_SIZE_Y = EXTRA_PREFIX + ".MaxSizeY";

    /**
     * Filled by of() and the with* methods, then copied whole into the start intent.
     */
    private Bundle mCropOptionsBundle = new Bundle();
    /**
     * The default target, which withSkipActivity can replace.
     */
    private Class<?> mActivityClass = MyUCropActivity.class;

    public static MyUCrop of(Uri source, Uri destination) {
        return new MyUCrop(source, destination);
    }

    /**
     * Private: instances come only from of(), which always stores both Uris.
     */
    private MyUCrop(Uri source, Uri destination) {
        mCropOptionsBundle.putParcelable(EXTRA_INPUT_URI, source);
        mCropOptionsBundle.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    /**
     * 裁剪框宽高比，如 1:1（裁剪页按 float 读取）
     */
    public MyUCrop withAspectRatio(int x, int y) {
        // The ints are widened to float; 16:9 is stored as 16.0 and 9.0.
        mCropOptionsBundle.putFloat(EXTRA_ASPECT_RATIO_X, x);
        mCropOptionsBundle.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    /**
     * 裁剪结果的最大宽高（像素）
     */
    public MyUCrop withMaxResultSize(int width, int height) {
        mCropOptionsBundle.putInt(EXTRA_MAX_SIZE_X, width);
        mCropOptionsBundle.putInt(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    /**
     * 指定打开的裁剪页
     */
    public MyUCrop withSkipActivity(Class<?> activityClass) {
        // The class given must read the same extras as the default crop page.
        mActivityClass = activityClass;
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, mActivityClass);
        intent.putExtras(mCropOptionsBundle);
        // The caller's onActivityResult receives the result under UCrop.REQUEST_CROP.
        activity.startActivityForResult(intent, UCrop.REQUEST_CROP);
    }

    /**
     * 裁剪页返回的结果图片 Uri
     */
    public static Uri getOutput(Intent intent) {
        // Returns null if the result intent has no Uri under that key; a null intent throws.
        return intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }
}
