/*
 * Tries the vendor's background page first, then a permission page chosen by action and this app's
 * package extra. If neither starts, startFirst opens the details screen.
 */
package com.oblafen.base.system;

import android.content.Context;
import android.content.Intent;

public class MeizuSystemActivity {

    /**
     * 手机管家-后台管理；旧版Flyme为本应用的权限管理页
     */
    public static void startStartupManagementActivity(Context context) {
        SystemActivity.startFirst(context,
                SystemActivity.component("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity"),
                new Intent("com.meizu.safe.security.SHOW_APPSEC").putExtra("packageName", context.getPackageName()));
    }
}
