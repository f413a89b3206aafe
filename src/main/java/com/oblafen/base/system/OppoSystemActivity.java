/*
 * Each launcher passes explicit components for the vendor's startup, associated-start and battery
 * pages to startFirst. startFirst starts the first component that resolves and otherwise opens
 * this app's details screen.
 */
package com.oblafen.base.system;

import android.content.Context;

/**
 * On ColorOS for Android O and P these settings sit on the app details screen, which is the
 * fallback of every launcher here.
 */
public class OppoSystemActivity {

    /**
     * Package of the vendor security app that holds the startup pages.
     */
    private static final String SAFE_CENTER = "com.coloros.safecenter";
    /**
     * Package that holds the two power-usage pages.
     */
    private static final String GUARD_ELF = "com.coloros.oppoguardelf";

    /**
     * 自启动管理
     */
    public static void startStartupManagementActivity(Context context) {
        // Three locations are tried in order, and the third is under a different package. A device
        // with none of them lands on the details screen.
        SystemActivity.startFirst(context,
                SystemActivity.component(SAFE_CENTER, "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                SystemActivity.component(SAFE_CENTER, "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                SystemActivity.component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"));
    }

    /**
     * 关联启动管理
     */
    public static void startAssociateStartManagementActivity(Context context) {
        SystemActivity.startFirst(context,
                SystemActivity.component(SAFE_CENTER, "com.coloros.safecenter.startupapp.AssociateStartActivity"));
    }

    /**
     * 电池-应用耗电管理（允许后台运行）
     */
    public static void startRunningBackgroundActivity(Context context) {
        SystemActivity.startFirst(context,
                SystemActivity.component(GUARD_ELF, "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"));
    }

    /**
     * 电池-耗电保护（后台冻结）
     */
    public static void startAppFrozenSettingsActivity(Context context) {
        SystemActivity.startFirst(context,
                SystemActivity.component(GUARD_ELF, "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"));
    }
}
