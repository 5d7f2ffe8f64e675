/*
 * Loads local or remote images into ImageViews through xUtils. It decodes either at the view's
 * size or at a fixed square size.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.widget.ImageView;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 用 xUtils 显示图片，本地路径和网络地址都可以；加载中和失败时显示占位图
 */
public class ImageDisplayUtils {

    /**
     * 按控件大小显示
     */
    public static void display(ImageView imageView, String path, int placeholderRes) {
        // The same resource serves as the placeholder for both loading and failure.
        ImageOptions options = new ImageOptions.Builder()
                .setLoadingDrawableId(placeholderRes)
                .setFailureDrawableId(placeholderRes)
                .build();
        x.image().bind(imageView, path, options);
    }

    /**
     * 缩小显示（图片网格每行三张，按屏宽的三分之一解码），省内存
     */
    public static void displayCompress(ImageView imageView, String path, int placeholderRes) {
        // The decode size is a square one third of the screen width; a 1080-px-wide screen gives
        // 360×360, whatever the view's real size.
        int side = imageView.getResources().getDisplayMetrics().widthPixels / 3;
        ImageOptions options = new ImageOptions.Builder()
                .setSize(side, side)
                .setLoadingDrawableId(placeholderRes)
                .setFailureDrawableId(placeholderRes)
                .build();
        x.image().bind(imageView, path, options);
    }
}
