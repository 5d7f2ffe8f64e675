/*
 * isBlank trims first and isEmpty does not, so " " is blank but not empty.
 */
package com.brabefen.baselibrary.utils;

/**
 * 字符串判断
 */
public class StringUtils {

    /**
     * null、空串或只有空白字符时为true
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * null或空串时为true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
