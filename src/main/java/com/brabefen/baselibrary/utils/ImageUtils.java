/*
 * Shows a network image in an ImageView through xUtils, with one drawable used for empty URL,
 * loading and failure.
 */
package com.brabefen.baselibrary.utils;

import android.widget.ImageView;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 网络图片显示
 */
public class ImageUtils {

    /**
     * @param isCircle   是否裁成圆形（头像）
     * @param defaultRes 加载中、失败或地址为空时显示的图片
     */
    public static void display(ImageView imageView, String url, boolean isCircle, int defaultRes) {
        if (StringUtils.isBlank(url)) {
            // A blank URL sets the placeholder directly and does not start a load.
            imageView.setImageResource(defaultRes);
            return;
        }
        ImageOptions options = new ImageOptions.Builder()
                .setCircular(isCircle)
                .setLoadingDrawableId(defaultRes)
                .setFailureDrawableId(defaultRes)
                .build();
        // Loading is asynchronous; the placeholder stays until the image or the failure drawable
        // arrives.
        x.image().bind(imageView, url, options);
    }
}
