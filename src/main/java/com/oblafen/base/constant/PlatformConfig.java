/*
 * Builds platform URLs from PlatformConstant and passes each through resolve, so the system
 * property zwsh.stub, when present, replaces the scheme, host and port. URL checks and comparisons
 * delegate to PlatformConstant, except the home-page prefix test.
 */
package com.oblafen.base.constant;

import android.text.TextUtils;

/**
 * 平台地址：PlatformConstant 的地址，经系统属性 zwsh.stub（如 http://127.0.0.1:8123）指向本机的替身平台
 * （stubs/server）；未设置时地址不变。
 */
public class PlatformConfig {

    /**
     * 设置了 zwsh.stub 时把 url 的协议、主机和端口换成替身平台的
     */
    private static String resolve(String url) {
        String stub = System.getProperty("zwsh.stub");
        return stub == null ? url : url.replaceFirst("^https?://[^/]+", stub);
    }

    public static String getPlatformUrl() {
        return resolve(PlatformConstant.platformUrl);
    }

    public static String getMainHomeUrl() {
        return resolve(PlatformConstant.mainHomeUrl);
    }

    /**
     * 授权页面地址格式：%1$d 应用类型，%2$s URL编码后的token（loginAuthUrl 以 "?token" 结尾）
     */
    public static String getLoginAuthUrlFormat() {
        // Argument 1 is the int app type and argument 2 the encoded token, so String.format fills
        // them in the reverse of the order in which they appear.
        return resolve(PlatformConstant.loginAuthUrl) + "=%2$s&apptype=%1$d";
    }

    public static boolean isMainActivityUrl(String url) {
        return isMainHomePageUrl(url);
    }

    public static boolean isMainHomePageUrl(String url) {
        // A null or empty url is never the home page. Otherwise the url must start with the
        // resolved home address.
        return !TextUtils.isEmpty(url) && url.toLowerCase().startsWith(getMainHomeUrl());
    }

    public static boolean isNoLoginPageUrl(String url) {
        return PlatformConstant.isNoLoginPageUrl(url);
    }

    public static boolean compareUrlAbsolutePath(String firstUrl, String secondUrl) {
        return PlatformConstant.compareUrlAbsolutePath(firstUrl, secondUrl);
    }
}
