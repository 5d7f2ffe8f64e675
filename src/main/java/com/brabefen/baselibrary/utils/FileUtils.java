/*
 * Maps a file's extension to a MIME type through the platform MimeTypeMap.
 */
package com.brabefen.baselibrary.utils;

import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 文件类型
 */
public class FileUtils {

    /**
     * 按扩展名取MIME类型，未知时为通配类型
     */
    public static String getMIMEType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            // Only the text after the last dot is used, lowercased, e.g. "Photo.JPG" gives "jpg",
            // so it resolves to "image/jpeg".
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }
        return type == null ? "*/*" : type;
    }
}
