/*
 * Holds app-wide URL constants and helpers that classify or normalize page URLs. The three base
 * URLs are set when the class is first loaded, by branching on the version type read from
 * preferences, so that preference must be in place before any member is used.
 */
package com.oblafen.base.constant;

import android.text.TextUtils;

import com.oblafen.base.preferences.AppPreferencesHelper;
import com.oblafen.base.type.VersionType;

public class PlatformConstant {

    /**
     * 应用类型
     */
    public static final int APP_TYPE = 1;

    public static final String PRIVACY_POLICY_URL = "http://openapi.vendor.example/app/zw_privacy.html";
    public static final String SERVICES_AGREEMENT_URL = "http://openapi.vendor.example/app/zw_life.html";

    /**
     * Not final; filled by the static block below.
     */
    public static String platformUrl;
    public static String mainHomeUrl;
    public static String loginAuthUrl;

    static {
        VersionType versionType = AppPreferencesHelper.getVersionType();
        if (versionType == VersionType.Debug) {
            platformUrl = "http://app.vendor.example";
            mainHomeUrl = "http://app.vendor.example/home/index";
            loginAuthUrl = "http://app.vendor.example/auth/index?token";
        } else if (versionType == VersionType.Preview) {
            platformUrl = "http://app.vendor.example";

            mainHomeUrl = "http://app.vendor.example/home/index";
            loginAuthUrl = "http://app.vendor.example/auth/index?token";
        } else {
            platformUrl = "http://app.vendor.example";
            mainHomeUrl = "http://app.vendor.example/home/index";
            loginAuthUrl = "http://app.vendor.example/auth/index?token";
        }
    }

    public static boolean isMainActivityUrl(String url) {
        return isMainHomePageUrl(url);
    }

    public static boolean isMainHomePageUrl(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        // Only the input is lowercased, so a match relies on mainHomeUrl being lowercase; a null
        // or empty input is never a home page.
        return url.toLowerCase().startsWith(mainHomeUrl);
    }

    public static boolean isNoLoginPageUrl(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        // Case-sensitive suffix test, so a query string after the path prevents a match.
        return url.endsWith("/Error/NoLogin");
    }

    public static boolean compareUrlAbsolutePath(String firstUrl, String secondUrl) {
        String firstAbsolutePath = getUrlAbsolutePath(firstUrl);
        String secondAbsolutePath = getUrlAbsolutePath(secondUrl);

        // Two empty paths count as equal, so two null URLs compare true.
        if (TextUtils.isEmpty(firstAbsolutePath)) {
            return TextUtils.isEmpty(secondAbsolutePath);
        }

        return firstAbsolutePath.equalsIgnoreCase(secondAbsolutePath);
    }

    /**
     * Cuts at the last ? and then strips all trailing slashes; for example, /home/index/?id=3
     * becomes /home/index.
     */
    public static String getUrlAbsolutePath(String url) {
        if (TextUtils.isEmpty(url))
            return "";
        String absolutePath = url;

        //如果存在带有参数的情况
        if (absolutePath.contains("?")) {
            absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf("?"));
        }
        //如果存在/结尾的情况
        while (absolutePath.endsWith("/")) {
            absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf("/"));
        }
        return absolutePath;
    }
}
