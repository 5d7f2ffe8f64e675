/*
 * A single process-wide holder for picker settings and the current selection. Screens write the
 * settings before opening the picker and read them while it runs. The selection list is shared and
 * changed in place.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import java.util.ArrayList;

/**
 * 图片选择器的设置（单选/多选、数量上限、裁剪、相机）和已选图片，全局一份。
 * 打开 ImageGrideActivity 之前设置好，选择页、适配器和预览页都从这里读取。
 */
public class ImagePicker {

    private static ImagePicker mInstance;

    private boolean multiMode = true;        //多选
    private int selectLimit = 9;             //最多选择张数
    private boolean crop = false;            //选择后裁剪
    private boolean showCamera = true;       //第一格显示相机
    private boolean useOriginalImg = false;  //预览页显示原图选项
    private ArrayList<ImageItem> mSelectedImages = new ArrayList<>();  //已选图片

    /**
     * Created lazily; every caller shares this one instance and its selection for as long as the
     * process lives.
     */
    public static ImagePicker getInstance() {
        if (mInstance == null) {
            synchronized (ImagePicker.class) {
                if (mInstance == null) {
                    mInstance = new ImagePicker();
                }
            }
        }
        return mInstance;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public boolean isUseOriginalImg() {
        return useOriginalImg;
    }

    public int getSelectImageCount() {
        return mSelectedImages.size();
    }

    /**
     * Returns the live list, not a copy, so any change made through it changes the shared
     * selection.
     */
    public ArrayList<ImageItem> getSelectedImages() {
        return mSelectedImages;
    }

    /**
     * There is no limit or duplicate check here. Callers must compare getSelectImageCount with
     * getSelectLimit, and check isSelect, before adding.
     */
    public void addImageItem(ImageItem item) {
        mSelectedImages.add(item);
    }

    /**
     * Matching uses ImageItem.equals, which compares by path. A parcelled copy therefore removes
     * or finds the original.
     */
    public void removeImageItem(ImageItem item) {
        mSelectedImages.remove(item);
    }

    public boolean isSelect(ImageItem item) {
        return mSelectedImages.contains(item);
    }

    /**
     * 清空已选图片，每次重新打开选择器前调用
     */
    public void clearSelectedImages() {
        mSelectedImages.clear();
    }
}
