package com.oblafen.base;

import android.app.Activity;

import com.oblafen.base.database.opt.CallRecordOpt;
import com.oblafen.base.database.table.CallRecord;
import com.oblafen.base.preferences.AppPreferencesHelper;
import com.oblafen.base.preferences.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseStateTest {

    private static CallRecord record(String callId, String callTime) {
        return new CallRecord(callId, "SOCKET", "socket", "u1", callTime, "dev1", "花园小区", "1号门");
    }

    @Test
    public void callRecordsKeepOnePerCallAndOnlyTheNewestFifty() {
        CallRecordOpt.insertWhenNotExist(record("c0", "20261217080000000"));
        CallRecordOpt.insertWhenNotExist(record("c0", "20261217090000000"));
        List<CallRecord> records = CallRecordOpt.findByDescLimit(50).blockingFirst();
        assertEquals(1, records.size());
        assertEquals("20261217080000000", records.get(0).getCallTime());

        for (int i = 1; i < 55; i++) {
            CallRecordOpt.insertWhenNotExist(record("c" + i, String.format("202612170900%02d000", i)));
        }
        CallRecordOpt.deleteExpired();
        records = CallRecordOpt.findByDescLimit(100).blockingFirst();
        assertEquals(50, records.size());
        assertEquals("c54", records.get(0).getCallId());
        assertEquals("c5", records.get(49).getCallId());
    }

    @Test
    public void activityLifecycleTracksForegroundAndFinishesAll() {
        // A lifecycle of its own, registered as AppManager registers its one: Robolectric keeps AppManager's
        // static one, with the activities other tests left open, from test to test.
        final List<String> hooks = new ArrayList<>();
        ActivityLifecycle lifecycle = new ActivityLifecycle() {
            @Override public void onHasActivityCreated() { hooks.add("created"); }
            @Override public void onAllActivityDestroyed() { hooks.add("destroyed"); }
            @Override public void onHasActivityStarted() { hooks.add("started"); }
            @Override public void onAllActivityStopped() { hooks.add("stopped"); }
        };
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(lifecycle.isActivityCreated());
        assertTrue(lifecycle.isRunningInForeground());
        first.stop();
        assertTrue(lifecycle.isRunningInForeground());
        second.stop();
        assertFalse(lifecycle.isRunningInForeground());

        lifecycle.finishAllActivity();
        assertTrue(first.get().isFinishing());
        assertTrue(second.get().isFinishing());
        first.destroy();
        assertTrue(lifecycle.isActivityCreated());
        second.destroy();
        assertFalse(lifecycle.isActivityCreated());
        assertEquals(Arrays.asList("created", "started", "stopped", "destroyed"), hooks);
    }

    @Test
    public void logoutKeepsAccountPasswordAndPhoneOnly() {
        UserInfo userInfo = new UserInfo();
        userInfo.setAccount("13800138000");
        userInfo.setPassword("pwd-md5");
        userInfo.setPhone("13800138000");
        userInfo.setToken("token-1");
        AppManager.resetUserInfoByLogin(userInfo);
        assertTrue(AppManager.isLoggedIn());

        AppManager.logoutClearData("test", RuntimeEnvironment.getApplication());

        assertFalse(AppManager.isLoggedIn());
        UserInfo stored = AppPreferencesHelper.getUserInfo();
        assertEquals("13800138000", stored.getAccount());
        assertEquals("pwd-md5", stored.getPassword());
        assertEquals("13800138000", stored.getPhone());
        assertTrue(stored.getToken() == null || stored.getToken().isEmpty());
    }
}
