/*
 * Gives static access to the application context and to helpers that read resources, the process
 * name, directories and notifications through it. attachApplicationContext must run first; before
 * that, the helpers have no context to use.
 */
package com.oblafen.base.utils;

import android.app.ActivityManager;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.List;

/**
 * Holds the application context, attached once by BaseApplication, and the resource and
 * directory helpers built on it.
 */
public class Utils {

    private static Context applicationContext;

    public static void attachApplicationContext(Context context) {
        // Keeping the application context, not the caller's, avoids holding an Activity for the
        // life of the process.
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getString(int resId) {
        return applicationContext.getString(resId);
    }

    public static int getColor(int resId) {
        // ContextCompat picks the theme-aware lookup on newer API levels and the older resource
        // call below them.
        return ContextCompat.getColor(applicationContext, resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return applicationContext.getResources().getDimensionPixelSize(resId);
    }

    /**
     * 当前进程名；在运行进程列表里找不到本进程时返回null
     */
    public static String getCurProcessName() {
        // Looks for this pid in the running-process list; a null list also gives null.
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    /**
     * 外存中应用私有目录，外存不可用时为null
     */
    public static File getExternalFilesDir(String type) {
        return applicationContext.getExternalFilesDir(type);
    }

    public static File getFilesDir() {
        return applicationContext.getFilesDir();
    }

    public static NotificationManagerCompat getNotificationManagerCompat() {
        return NotificationManagerCompat.from(applicationContext);
    }
}
