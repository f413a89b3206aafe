/*
 * Static list of started activities, keyed by class name. onActivityStarted adds a name,
 * onActivityStopped removes it, and isForeground checks whether the name is present.
 */
package com.oblafen.util;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 通话页面的前台状态：页面在 onStart 与 onStop 之间算作在前台（由 CallBaseActivity 登记）
 */
public class AppOperation {
    private static final List<String> startedActivities = new CopyOnWriteArrayList<>();

    public static void onActivityStarted(Activity activity) {
        // A name is added on each start, and remove() drops only one occurrence. Two started
        // instances of one class therefore keep it in the foreground until both have stopped.
        startedActivities.add(activity.getClass().getName());
    }

    public static void onActivityStopped(Activity activity) {
        startedActivities.remove(activity.getClass().getName());
    }

    /**
     * @param className 页面的完整类名
     */
    public static boolean isForeground(Context context, String className) {
        return startedActivities.contains(className);
    }
}
