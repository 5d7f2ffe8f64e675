/*
 * Validates user input; only the mainland mobile-number format is checked, by one precompiled
 * pattern.
 */
package com.brabefen.interactiveclassroom_android.utils;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class ValidateUtil {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * 大陆手机号：1开头，第二位3-9，共11位数字
     */
    public static boolean isMobile(String mobile) {
        // Null gives false. matches() needs the whole string, so "13812345678" passes but a
        // 12-digit or space-padded number fails.
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}
