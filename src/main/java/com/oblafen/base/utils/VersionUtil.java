/*
 * Reads this app's PackageInfo through the stored application context. The version code falls back
 * to 0 and the name to an empty string if the info cannot be read.
 */
package com.oblafen.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version of the installed app, read from its own package info.
 */
public class VersionUtil {

    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo() {
        Context context = Utils.getApplicationContext();
        try {
            // Flags 0 asks only for the basic fields, which include the version code and name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // 查询的是本应用自己的包，不会发生
            return null;
        }
    }
}
