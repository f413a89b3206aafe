/*
 * Matches the whole string, so surrounding spaces or a country prefix make the check fail.
 */
package com.oblafen.base.utils;

import java.util.regex.Pattern;

public class PhoneFormatCheckUtils {

    /**
     * 中国大陆手机号：11位数字，1开头，第二位3-9
     */
    private static final Pattern CHINA_MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isPhoneLegal(String phone) {
        return CHINA_MOBILE.matcher(phone).matches();
    }
}
