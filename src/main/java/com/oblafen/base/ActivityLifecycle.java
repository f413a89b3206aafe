/*
 * Application-wide lifecycle callback that keeps a list of created activities and a count of
 * started ones. It turns their transitions into four hooks for subclasses: first created, last
 * destroyed, first started and last stopped. The list also lets finishAllActivity close every
 * tracked activity, and the count answers isRunningInForeground.
 */
package com.oblafen.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 跟踪已创建的 Activity 和处于启动状态的 Activity 数量。数量从 0 变为 1、从 1 变为 0 时
 * 回调对应的抽象方法。
 */
public abstract class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Copy-on-write list: finishAllActivity iterates a snapshot, so removals during the loop
     * cannot throw.
     */
    private final List<Activity> createdActivities = new CopyOnWriteArrayList<>();
    private volatile int startedCount;

    public abstract void onHasActivityCreated();

    public abstract void onAllActivityDestroyed();

    public abstract void onHasActivityStarted();

    public abstract void onAllActivityStopped();

    public boolean isActivityCreated() {
        return !createdActivities.isEmpty();
    }

    public boolean isRunningInForeground() {
        return startedCount > 0;
    }

    public void finishAllActivity() {
        for (Activity activity : createdActivities) {
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdActivities.add(activity);
        if (createdActivities.size() == 1) {
            onHasActivityCreated();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: with two activities started the count is 2. Stopping one leaves 1, so
        // onAllActivityStopped fires only when the second one stops.
        if (++startedCount == 1) {
            onHasActivityStarted();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedCount == 0) {
            onAllActivityStopped();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // remove returns false for an activity that was never recorded, so the hook fires only
        // when removing a tracked activity empties the list.
        if (createdActivities.remove(activity) && createdActivities.isEmpty()) {
            onAllActivityDestroyed();
        }
    }
}
