/*
 * Holds one mutable static path; it isn't final, so readers see whatever value was last set.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import com.brabefen.interactiveclassroom_android.config.Urls;

import java.io.File;

/**
 * 图片文件的根目录（以分隔符结尾），拍照的图片存在其下的 cache_images 目录。
 * 图片库设置全局图片保存路径时会改成该路径。
 */
public class ImageUtils {

    public static String downPathRootDir = Urls.FILE_ROOT + File.separator;
}
