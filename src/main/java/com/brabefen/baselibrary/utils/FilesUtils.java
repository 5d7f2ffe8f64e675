/*
 * Clears a folder's contents recursively and keeps the folder itself.
 */
package com.brabefen.baselibrary.utils;

import java.io.File;

/**
 * 文件夹操作
 */
public class FilesUtils {

    /**
     * 删除文件夹里的全部内容，文件夹本身保留
     */
    public static void deleteSubFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Recursing first empties the subfolder, because File.delete cannot remove a
                // folder that still has contents; failed deletes are ignored.
                deleteSubFiles(file.getPath());
            }
            file.delete();
        }
    }
}
