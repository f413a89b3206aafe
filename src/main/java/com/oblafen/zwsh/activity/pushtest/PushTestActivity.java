/*
 * Records when a notification and a message were last sent successfully, in static fields that
 * outlive any one instance, and turns each into the whole seconds left of a 30-second wait.
 * Subclasses check the countdown before sending and update the time on success.
 */
package com.oblafen.zwsh.activity.pushtest;

import android.os.SystemClock;

import com.oblafen.base.activity.BaseActivity;

public class PushTestActivity extends BaseActivity {

    private final long MAX_PUSH_INTERVAL_NOTIFY = 30 * 1000;

    private final long MAX_PUSH_INTERVAL_MESSAGE = 30 * 1000;

    private static long lastPushNotifyTime;

    private static long lastPushMessageTime;

    public void updatePushNotifySucceedTime() {
        lastPushNotifyTime = SystemClock.elapsedRealtime();
    }

    public void updatePushMessageSucceedTime() {
        lastPushMessageTime = SystemClock.elapsedRealtime();
    }

    public long getSendNotifyCountdown() {
        if (lastPushNotifyTime <= 0) {
            return 0;
        }
        // Example: a send at 100000 ms and now at 112500 ms give 30000 - 12500 = 17500, returned
        // as 17; with under one second left the division yields 0, so sending is allowed.
        long interval =  MAX_PUSH_INTERVAL_NOTIFY - (SystemClock.elapsedRealtime() - lastPushNotifyTime);
        return interval >= 0 ? interval / 1000 : 0;
    }

    public long getSendMessageCountdown() {
        if (lastPushMessageTime <= 0) {
            return 0;
        }
        long interval =  MAX_PUSH_INTERVAL_MESSAGE - (SystemClock.elapsedRealtime() - lastPushMessageTime);
        return interval >= 0 ? interval / 1000 : 0;
    }
}
