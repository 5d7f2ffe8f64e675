package com.brabefen.baselibrary.graffiti;

/**
 * 可撤销
 */
public interface Undoable {
}
