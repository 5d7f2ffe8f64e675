/*
 * Converts between Base64 text and files. Decoding writes a new png file named by the current
 * time. Encoding reads a whole file into memory and returns one unwrapped line.
 */
package com.brabefen.baselibrary.utils;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 笔记图片与Base64文字互转
 */
public class Base64Utils {

    /**
     * 把Base64解码成文件，存到dirPath下一个新文件（按时间命名的png）
     *
     * @return 写好的文件，失败时为null
     */
    public static File writeBase64ToFile(String base64, String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // The result of mkdirs is not checked; a folder that cannot be made shows up as an
            // IOException from FileOutputStream.
            dir.mkdirs();
        }
        // The name uses the current millisecond, so two calls in the same millisecond write to the
        // same file.
        File file = new File(dir, System.currentTimeMillis() + ".png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // DEFAULT decoding accepts text with or without line breaks. Input that fails to
            // decode throws IllegalArgumentException, which is caught, and null is returned.
            out.write(Base64.decode(base64, Base64.DEFAULT));
            return file;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 把文件内容编码成Base64（不换行，不带data:前缀）
     */
    public static String encodeBase64File(String path) throws Exception {
        File file = new File(path);
        // The buffer is sized to the whole file, and readFully throws EOFException if fewer bytes
        // arrive. A missing file throws FileNotFoundException to the caller.
        byte[] buffer = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(buffer);
        } finally {
            in.close();
        }
        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }
}
