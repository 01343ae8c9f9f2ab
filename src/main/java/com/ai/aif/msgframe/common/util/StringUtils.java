/*
 * Blank checks where null, empty and whitespace-only strings all count as blank; for example, "  "
 * is blank.
 */
package com.ai.aif.msgframe.common.util;

/**
 * 字符串工具类<br>
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
