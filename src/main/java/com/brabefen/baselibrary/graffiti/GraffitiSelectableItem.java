package com.brabefen.baselibrary.graffiti;

/**
 * 可选中的涂鸦图层（只保留GraffitiListener引用的类型）
 */
public interface GraffitiSelectableItem extends Undoable {
}
