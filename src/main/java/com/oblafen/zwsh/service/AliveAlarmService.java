/*
 * Keeps itself scheduled. Each onStartCommand rebuilds the same PendingIntent for this service.
 * While logged in, it arms a one-shot alarm that will start the service again. After logout, it
 * cancels that alarm and stops. start only issues the first start; every later run comes from an
 * alarm set by the run before it.
 */
package com.oblafen.zwsh.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.oblafen.base.AppManager;

/**
 * 保活服务：登录期间每次启动都用 AlarmManager 约好 5 分钟后再次启动自己，使进程常驻以便接收来电；
 * 启动时已退出登录则取消闹钟并停止。
 */
public class AliveAlarmService extends Service {
    /**
     * 5 × 60 × 1000 = 300000 ms of elapsed realtime between runs.
     */
    private static final long ALARM_INTERVAL = 5 * 60 * 1000;

    public static void start(Context context) {
        context.startService(new Intent(context, AliveAlarmService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Built the same way on both paths, so cancel matches the alarm that an earlier run set
        // (same explicit Intent, same request code 0).
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, new Intent(this, AliveAlarmService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (!AppManager.isLoggedIn()) {
            alarmManager.cancel(alarmIntent);
            stopSelf();
            return START_NOT_STICKY;
        }
        // set is one-shot. The chain continues only because the alarm restarts this service, which
        // then sets the next alarm. ELAPSED_REALTIME_WAKEUP lets the alarm fire while the device
        // sleeps.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_INTERVAL, alarmIntent);
        // Asks the system to recreate the service if its process is killed while logged in.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
