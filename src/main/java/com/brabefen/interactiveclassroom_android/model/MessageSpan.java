/*
 * Wraps the spans found under tapped text so they can travel as a Handler message's obj; it only
 * stores them and returns them.
 */
package com.brabefen.interactiveclassroom_android.model;

/**
 * 点击文字时传给Handler的span（Message.obj）
 */
public class MessageSpan {
    /**
     * 点中的span数组 Object[]
     */
    private Object obj;

    public MessageSpan(Object obj) {
        this.obj = obj;
    }

    public Object getObj() {
        return obj;
    }
}
