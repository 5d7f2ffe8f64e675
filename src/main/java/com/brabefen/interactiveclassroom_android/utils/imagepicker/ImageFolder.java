/*
 * A plain holder filled by GetImgFoldersUtils; its public fields stay null until set.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import java.util.ArrayList;

/**
 * 一个图片文件夹：名称、封面（第一张图片）和其中的图片
 */
public class ImageFolder {

    public String name;                      //文件夹名
    public ImageItem cover;                  //封面
    public ArrayList<ImageItem> images;      //文件夹中的图片
}
