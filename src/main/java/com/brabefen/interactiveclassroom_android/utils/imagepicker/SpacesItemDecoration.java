/*
 * Offsets every grid cell by half the spacing on each side. For space 8 this gives 4 per side and
 * 8 between neighbours. Integer division means an odd space such as 5 gives 2 per side and 4
 * between.
 */
package com.brabefen.interactiveclassroom_android.utils.imagepicker;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 图片网格的间隔：每格四周各留半个间隔，相邻两格之间正好一个间隔
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int half = space / 2;
        outRect.set(half, half, half, half);
    }
}
