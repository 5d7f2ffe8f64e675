package com.brabefen.baselibrary.graffiti;

import android.graphics.Bitmap;

/**
 * 图层编辑操作回调
 */
public interface GraffitiListener {

    // 添加时触发
    void onCreateSelectableItem(GraffitiView.Pen pen, float x, float y);

    // 选中时触发
    void onSelectedItem(GraffitiSelectableItem selectableItem, boolean selected);

    // 内部初始化完成
    void onReady();

    // 内部出错
    void onError(int what, String msg);

    // 最终涂鸦图，用于保存
    void onSaved(Bitmap bitmap, Bitmap bitmapEraser);
}
