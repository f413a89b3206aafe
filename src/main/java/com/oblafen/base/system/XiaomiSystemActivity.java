/*
 * Opens the vendor security center's per-app permission editor by action, with this app's package
 * as an extra. The autostart list is opened by explicit component, and startFirst falls back to
 * the details screen if a page cannot start.
 */
package com.oblafen.base.system;

import android.content.Context;
import android.content.Intent;

public class XiaomiSystemActivity {

    /**
     * 安全中心-本应用的权限编辑页（后台弹出界面、锁屏显示）
     */
    public static void startPermissionManagementActivity(Context context) {
        SystemActivity.startFirst(context,
                new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", context.getPackageName()));
    }

    /**
     * 安全中心-自启动管理
     */
    public static void startStartupManagementActivity(Context context) {
        SystemActivity.startFirst(context,
                SystemActivity.component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
    }
}
