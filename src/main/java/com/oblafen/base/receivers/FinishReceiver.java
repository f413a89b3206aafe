/*
 * Closes every other page through a local broadcast. sendFinishBroadcast carries the sender's
 * class name and hashCode. Each receiver compares both values with its own activity and finishes
 * the activity when they differ.
 */
package com.oblafen.base.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 每个 BaseActivity 注册一个，收到广播后结束所属页面，发送广播的页面本身除外
 * （类名和 hashCode 都相同）。
 */
public class FinishReceiver extends BroadcastReceiver {
    public static final String ACTION_FINISH = "com.oblafen.base.action.FINISH";
    private static final String EXTRA_CLASS_NAME = "className";
    private static final String EXTRA_HASH_CODE = "hashCode";

    private final Activity activity;

    public FinishReceiver(Activity activity) {
        this.activity = activity;
    }

    public static void sendFinishBroadcast(Context context, String className, int hashCode) {
        Intent intent = new Intent(ACTION_FINISH);
        intent.putExtra(EXTRA_CLASS_NAME, className);
        intent.putExtra(EXTRA_HASH_CODE, hashCode);
        // LocalBroadcastManager delivers only within this process, so other apps can neither send
        // nor receive this intent.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both values must match for an activity to be spared; another instance of the same class
        // fails the hashCode check and is finished. getIntExtra yields 0 when the extra is absent,
        // so such an intent spares only an activity whose hashCode is 0.
        boolean isSender = activity.getClass().getName().equals(intent.getStringExtra(EXTRA_CLASS_NAME))
                && activity.hashCode() == intent.getIntExtra(EXTRA_HASH_CODE, 0);
        if (!isSender) {
            activity.finish();
        }
    }
}
