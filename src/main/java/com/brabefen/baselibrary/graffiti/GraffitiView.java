package com.brabefen.baselibrary.graffiti;

/**
 * 涂鸦视图（只保留GraffitiListener引用的类型）
 */
public class GraffitiView {

    /**
     * 画笔类型
     */
    public interface Pen {
    }
}
