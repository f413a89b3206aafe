package com.oblafen.base;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseApplication with the GlobalListener calls recorded, standing in for com.oblafen.zwsh.Application
 * until it comes into the build.
 */
public class TestApplication extends BaseApplication {
    public static final List<String> calls = new ArrayList<>();

    @Override public void startMainActivity(Context context, Bundle bundle) { calls.add("startMainActivity"); }
    @Override public void startLoginActivity(Context context, Bundle bundle) { calls.add("startLoginActivity"); }
    @Override public void startSocket(String sslAddress, String accountId, String token) { calls.add("startSocket"); }
    @Override public void stopSocket(String tag) { calls.add("stopSocket"); }
    @Override public void unregisterPush() { calls.add("unregisterPush"); }
    @Override public void onHasActivityCreated() { calls.add("onHasActivityCreated"); }
    @Override public void onAllActivityDestroyed() { calls.add("onAllActivityDestroyed"); }
    @Override public void onHasActivityStarted() { calls.add("onHasActivityStarted"); }
    @Override public void onAllActivityStopped() { calls.add("onAllActivityStopped"); }
    @Override public void onTimerClearCallNotification(String callBaseInfoId, int notificationNumber) { }
}
