/*
 * Trims text while treating null as empty.
 */
package com.oblafen.base.utils;

public class StringUtils {

    /**
     * null转为空串，其余去掉首尾空白
     */
    public static String trimNull(String text) {
        return text == null ? "" : text.trim();
    }
}
