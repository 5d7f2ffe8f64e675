/*
 * Measures files or whole folders in a chosen unit and reads image bounds. It also scales an image
 * to an exact size and saves it as a new file named by the current time.
 */
package com.brabefen.baselibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件大小与图片压缩
 */
public class FileSizeUtil {

    public static final int SIZETYPE_B = 1;
    public static final int SIZETYPE_KB = 2;
    public static final int SIZETYPE_MB = 3;
    public static final int SIZETYPE_GB = 4;

    /**
     * 文件或文件夹（含子文件）的大小
     *
     * @param sizeType 1:B 2:KB 3:MB 4:GB
     */
    public static double getFileOrFilesSize(String path, int sizeType) {
        long size = getSize(new File(path));
        // The units are powers of 1024, e.g. 3145728 bytes in SIZETYPE_MB gives 3.0. Any unknown
        // sizeType returns bytes.
        switch (sizeType) {
            case SIZETYPE_KB:
                return size / 1024.0;
            case SIZETYPE_MB:
                return size / 1048576.0;
            case SIZETYPE_GB:
                return size / 1073741824.0;
            default:
                return size;
        }
    }

    private static long getSize(File file) {
        File[] files = file.listFiles();
        // listFiles is null for plain files and missing paths, so a file counts its own length and
        // a missing path counts 0.
        if (files == null) {
            return file.length();
        }
        long size = 0;
        for (File child : files) {
            size += getSize(child);
        }
        return size;
    }

    /**
     * 只读图片尺寸（outWidth/outHeight），不解码像素
     */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds this returns no bitmap and only fills outWidth and outHeight;
        // unreadable files leave them at -1.
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * 把图片缩放到width×height，按format压缩存到destDir下的新文件
     *
     * @param deleteSrc 是否删除原图
     * @return 新文件路径，失败时为原路径
     */
    public static String compressBitmap(Context context, String srcPath, String destDir, Bitmap.CompressFormat format,
                                        int width, int height, boolean deleteSrc) {
        BitmapFactory.Options options = getBitmapOptions(srcPath);
        options.inJustDecodeBounds = false;
        // 先按整数倍缩小解码，再精确缩放
        options.inSampleSize = Math.max(1, options.outWidth / width);
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return srcPath;
        }
        // The image is stretched to exactly width by height; the aspect ratio is not kept.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        File dir = new File(destDir);
        dir.mkdirs();
        // Any format other than PNG or JPEG gets ".webp".
        String suffix = format == Bitmap.CompressFormat.PNG ? ".png" : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File file = new File(dir, System.currentTimeMillis() + suffix);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90 applies to JPEG and WEBP; PNG is lossless and ignores it.
            scaled.compress(format, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the source path is returned and the source is kept.
            return srcPath;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (deleteSrc) {
            // The source is deleted only after the new file was written.
            new File(srcPath).delete();
        }
        return file.getAbsolutePath();
    }
}
