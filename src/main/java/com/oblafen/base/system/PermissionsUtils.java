/*
 * Below API 23 the overlay permission counts as granted, and from 23 on the Settings query
 * decides. The background-popup check returns that same result.
 */
package com.oblafen.base.system;

import android.content.Context;
import android.provider.Settings;

public class PermissionsUtils {

    /**
     * 是否可显示悬浮窗；Android M以下安装时即已授予
     */
    public static boolean canDrawOverlays(Context context) {
        return !SystemVer.isAndroidMOrAbove() || Settings.canDrawOverlays(context);
    }

    /**
     * 能否从后台弹出界面：通话悬浮窗服务依赖悬浮窗权限，与canDrawOverlays相同
     */
    public static boolean canBackgroundPopup(Context context) {
        return canDrawOverlays(context);
    }
}
