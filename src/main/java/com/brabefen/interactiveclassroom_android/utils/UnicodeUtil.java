/*
 * Converts text to and from escape sequences of four lower-case hex digits. Encoding escapes every
 * character, and decoding turns each complete sequence back into its character. A literal
 * backslash is itself escaped, so encoded text decodes back to the original.
 */
package com.brabefen.interactiveclassroom_android.utils;

/**
 * socket消息的unicode转义：发送前把每个字符写成\\uXXXX，收到后还原
 */
public class UnicodeUtil {

    /**
     * 每个字符都转成\\uXXXX
     */
    public static String unicode(String source) {
        StringBuilder builder = new StringBuilder(source.length() * 6);
        for (char c : source.toCharArray()) {
            builder.append(String.format("\\u%04x", (int) c));
        }
        return builder.toString();
    }

    /**
     * 把\\uXXXX还原成字符，其余文字原样保留（未转义的文字直接返回原文）
     */
    public static String decodeUnicode(String source) {
        StringBuilder builder = new StringBuilder(source.length());
        int i = 0;
        while (i < source.length()) {
            if (source.startsWith("\\u", i) && i + 6 <= source.length() && isHex(source.substring(i + 2, i + 6))) {
                builder.append((char) Integer.parseInt(source.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                builder.append(source.charAt(i));
                i++;
            }
        }
        return builder.toString();
    }

    private static boolean isHex(String text) {
        for (char c : text.toCharArray()) {
            if (Character.digit(c, 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
