/*
 * Opens pages of the vendor's phone-manager app through SystemActivity.startFirst. That method
 * tries the given components in order and falls back to this app's details screen.
 */
package com.oblafen.base.system;

import android.content.Context;

public class HuaweiSystemActivity {

    private static final String SYSTEM_MANAGER = "com.huawei.systemmanager";

    /**
     * 手机管家-启动管理（EMUI各版本所在页面不同，依次尝试）
     */
    public static void startStartupManagementActivity(Context context) {
        // Two known class locations are tried in this order, and the first one that starts wins.
        SystemActivity.startFirst(context,
                SystemActivity.component(SYSTEM_MANAGER, "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                SystemActivity.component(SYSTEM_MANAGER, "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
    }

    /**
     * 手机管家-耗电详情
     */
    public static void startDetailOfSoftConsumptionActivity(Context context) {
        SystemActivity.startFirst(context,
                SystemActivity.component(SYSTEM_MANAGER, "com.huawei.systemmanager.power.ui.DetailOfSoftConsumptionActivity"));
    }
}
