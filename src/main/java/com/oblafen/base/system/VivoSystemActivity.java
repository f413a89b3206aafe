/*
 * Opens vendor security pages through startFirst. The permission page is tried at two package
 * locations, and both intents carry this app's package name.
 */
package com.oblafen.base.system;

import android.content.Context;
import android.content.Intent;

public class VivoSystemActivity {

    /**
     * i管家-本应用的权限管理（后台弹出界面、锁屏显示、自启动）
     */
    public static void startPermissionManagementActivity(Context context) {
        SystemActivity.startFirst(context,
                withPackage(context, SystemActivity.component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity")),
                withPackage(context, SystemActivity.component("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity")));
    }

    /**
     * 电池-后台高耗电
     */
    public static void startBatteryManagementActivity(Context context) {
        SystemActivity.startFirst(context,
                SystemActivity.component("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"));
    }

    /**
     * putExtra changes the given Intent and returns it, so the result goes straight into
     * startFirst.
     */
    private static Intent withPackage(Context context, Intent intent) {
        return intent.putExtra("packagename", context.getPackageName());
    }
}
