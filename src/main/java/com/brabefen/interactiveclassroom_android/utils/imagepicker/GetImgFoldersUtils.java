/*
 * Queries the media store for every image, newest first, and groups the images into one all-images
 * entry followed by one entry per parent directory. Each entry's cover is its newest image.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 从媒体库读取手机中的图片（新的在前），按所在文件夹分组。
 * 第一个是“全部图片”，其后每个文件夹一项；没有图片时返回空列表。每次调用都返回新的列表。
 */
public class GetImgFoldersUtils {

    /**
     * Column order matters: the loop reads index 0 as the display name, 1 as the file path and 2
     * as the size in bytes.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE};

    public static List<ImageFolder> getAllImgFolders(Activity activity) {
        List<ImageFolder> folderList = new ArrayList<>();
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return folderList;
        }
        ImageFolder allFolder = new ImageFolder();
        allFolder.name = "全部图片";
        allFolder.images = new ArrayList<>();
        //按文件夹路径分组，保持图片出现的顺序
        Map<String, ImageFolder> folderMap = new LinkedHashMap<>();
        while (cursor.moveToNext()) {
            // The same ImageItem object goes into both the all-images list and its folder's list,
            // so a change to one shows in both.
            ImageItem item = new ImageItem(cursor.getString(1), cursor.getString(0));
            item.size = cursor.getLong(2);
            allFolder.images.add(item);

            File dir = new File(item.path).getParentFile();
            // Keyed by absolute parent path, so two directories named "Camera" in different places
            // stay separate although they show the same name. LinkedHashMap keeps folders ordered
            // by their newest image.
            ImageFolder folder = folderMap.get(dir.getAbsolutePath());
            if (folder == null) {
                folder = new ImageFolder();
                folder.name = dir.getName();
                // Rows arrive newest first, so the first image seen for a folder is its newest and
                // becomes its cover.
                folder.cover = item;
                folder.images = new ArrayList<>();
                folderMap.put(dir.getAbsolutePath(), folder);
            }
            folder.images.add(item);
        }
        cursor.close();

        // With no rows the list stays empty, rather than holding an empty all-images entry.
        if (allFolder.images.size() > 0) {
            allFolder.cover = allFolder.images.get(0);
            folderList.add(allFolder);
            folderList.addAll(folderMap.values());
        }
        return folderList;
    }
}
