/*
 * Compares the running SDK level with fixed API levels. Each check is true on its level and on
 * every later one; for example, on API 28 isAndroidOOrAbove is true and isAndroidQOrAbove is
 * false.
 */
package com.oblafen.base.system;

import android.os.Build;

/**
 * Android version checks. Every check means "this level or above"; isAndroidN/O/Q are the older
 * names of the ...OrAbove checks.
 */
public class SystemVer {

    public static boolean isAndroidLOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAndroidMOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAndroidNOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAndroidOOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isAndroidQOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroidN() {
        return isAndroidNOrAbove();
    }

    public static boolean isAndroidO() {
        return isAndroidOOrAbove();
    }

    public static boolean isAndroidQ() {
        return isAndroidQOrAbove();
    }
}
