/*
 * Formats dates with SimpleDateFormat in the default locale and time zone, using either the fixed
 * pattern or the caller's pattern. A new formatter is built per call because SimpleDateFormat is
 * not thread-safe.
 */
package com.oblafen.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * 默认格式，例如 2021-06-10 08:05:09
     */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentDateSimpleFormat() {
        return getDateSimpleFormat(new Date());
    }

    public static String getCurrentDateSimpleFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    public static String getDateSimpleFormat(Date date) {
        return new SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault()).format(date);
    }
}
