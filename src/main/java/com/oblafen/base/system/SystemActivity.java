/*
 * Starts settings screens from any Context, so each intent gets FLAG_ACTIVITY_NEW_TASK, which a
 * non-Activity caller needs. startFirst is the shared path: it tries intents in order and ends at
 * the app details screen. The details screen falls back to general settings when it cannot start.
 */
package com.oblafen.base.system;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.oblafen.base.utils.DeviceHelper;

/**
 * Opens system settings screens. The vendor classes (HuaweiSystemActivity etc.) open their ROM's
 * own screens through startFirst, which falls back to this app's details screen.
 */
public class SystemActivity {

    /**
     * 本应用的系统应用详情页；打不开时进入系统设置
     */
    public static void startApplicationDetailsActivity(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        try {
            // startActivity throws when no activity handles the intent, and any exception here
            // drops to the general settings screen.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            startSystemSettingsActivity(context);
        }
    }

    /**
     * 本应用的权限管理页：MIUI、vivo进入各自的权限编辑页（含后台弹窗权限），其余为应用详情页
     */
    public static void startPermissionsActivity(Context context) {
        // The order matters: a device that passes both checks gets the first page.
        if (DeviceHelper.isMIUI()) {
            XiaomiSystemActivity.startPermissionManagementActivity(context);
        } else if (DeviceHelper.isVivo()) {
            VivoSystemActivity.startPermissionManagementActivity(context);
        } else {
            startApplicationDetailsActivity(context);
        }
    }

    /**
     * 本应用的悬浮窗权限页（Android M及以上）
     */
    public static void startOverlayPermissionActivity(Context context) {
        // The overlay settings action applies from API 23, so older levels open the details screen
        // instead.
        if (!SystemVer.isAndroidMOrAbove()) {
            startApplicationDetailsActivity(context);
            return;
        }
        startFirst(context, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())));
    }

    public static void startSystemSettingsActivity(Context context) {
        // This is the last fallback, and it has no try block, so a failure here reaches the
        // caller.
        context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Starts the first intent that an activity accepts; if none does, the app details screen.
     */
    static void startFirst(Context context, Intent... intents) {
        for (Intent intent : intents) {
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception e) {
                // 该ROM版本没有这个页面，尝试下一个
            }
        }
        startApplicationDetailsActivity(context);
    }

    static Intent component(String packageName, String className) {
        return new Intent().setComponent(new ComponentName(packageName, className));
    }
}
