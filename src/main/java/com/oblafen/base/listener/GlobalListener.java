/*
 * Callback interface through which the base layer reaches the app. It opens the main or login
 * screen, starts and stops the socket, unregisters push, reports activity lifecycle changes, and
 * clears a call notification by its id and number.
 */
package com.oblafen.base.listener;

import android.content.Context;
import android.os.Bundle;

/**
 * 由 Application 实现，AppManager 通过它调用应用层的页面、Socket 和推送。
 */
public interface GlobalListener {

    void startMainActivity(Context context, Bundle bundle);

    void startLoginActivity(Context context, Bundle bundle);

    void startSocket(String sslAddress, String accountId, String token);

    void stopSocket(String tag);

    void unregisterPush();

    void onHasActivityCreated();

    void onAllActivityDestroyed();

    void onHasActivityStarted();

    void onAllActivityStopped();

    void onTimerClearCallNotification(String callBaseInfoId, int notificationNumber);
}
