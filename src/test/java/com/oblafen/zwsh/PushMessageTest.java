/*
 * Tests of calls and notification clears that the stub pushes to the app while MainActivity runs
 * and is registered for push. openMain logs in, builds main and waits until the stub holds the
 * uploaded push token and its vendorPush side reports that token as connected; only after that
 * does a test push calls. nextCallScreen waits for the CallIncomingActivity intent a pushed call
 * produces, and notifyCall posts a notification under the number the stub gave a call, so a test
 * can check whether a clear removes it. The second test runs the clear's timed sweep on a
 * TestScheduler that advance keeps in step with SystemClock.
 */
package com.oblafen.zwsh;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.oblafen.IncomingMessageType;
import com.oblafen.activity.CallIncomingActivity;
import com.oblafen.base.ActivityLifecycle;
import com.oblafen.base.AppManager;
import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.database.opt.CallRecordOpt;
import com.oblafen.base.database.table.CallRecord;
import com.oblafen.bean.IncomingCall;
import com.oblafen.stub.PlatformStub;
import com.oblafen.zwsh.activity.MainActivity;
import com.oblafen.zwsh.websocket.WebSocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls and notification clears that the platform pushes through TPNS (job 22 and the push path of jobs 18-19):
 * the app logged in and MainActivity registered with the TPNS stand-in, the stub pushing through its TPNS API to
 * the app's PushMessageReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends StubPlatform {
    private Application app;
    /**
     * The system NotificationManager; its shadow lists posted notifications by id.
     */
    private NotificationManager notifications;
    /**
     * Built in openMain and closed in closeMain, so each test has to call openMain.
     */
    private ActivityController<MainActivity> main;
    private final String phone = "13600000001";

    @Before
    public void grantAudioAndSetTheClock() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // a pushed call's time is the platform's wall clock, as a phone's is
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // Robolectric keeps AppManager's static activity lifecycle from test class to test class, with the
        // activities that earlier ones left started; a phone's process starts with none
        Field lifecycle = AppManager.class.getDeclaredField("ACTIVITY_LIFECYCLE");
        // The fields are private, so they are opened through reflection; get(null) reads the
        // static ActivityLifecycle, and its startedCount is set to zero.
        lifecycle.setAccessible(true);
        Field startedCount = ActivityLifecycle.class.getDeclaredField("startedCount");
        startedCount.setAccessible(true);
        startedCount.setInt(lifecycle.get(null), 0);
    }

    @After
    public void closeMain() {
        main.close();
        WebSocketManager.stop("test end");
    }

    private void openMain() throws Exception {
        // Inherited from StubPlatform, like `stub` and `waitFor`.
        logIn(stub, phone, "pw1234");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Both conditions are required: the stub holds a push token for this phone, and the token
        // AppManager reports is connected to the stub's vendorPush.
        waitFor("push registered and uploaded", () -> stub.pushTokens.containsKey(phone)
                && stub.vendorPush.isConnected(AppManager.getPushTokenInfo().getTpnsToken()));
    }

    @Test
    public void pushedCallIsStoredAndConfirmedOrPostedInTheBackgroundAndItsClearCancelsTheShownNotification() throws Exception {
        openMain();
        PlatformStub.Call call = stub.pushCall(phone, "D201", "幸福小区", "1号楼门口机");
        assertNotNull(call);
        // In the foreground a pushed call starts the call screen directly; its IncomingCall extra
        // has the NOTIFY message type.
        Intent intent = nextCallScreen();
        assertEquals(IncomingMessageType.NOTIFY.mName, ((IncomingCall) intent.getSerializableExtra("key.INCOMING_CALL")).getMessageType());
        ActivityController<CallIncomingActivity> screen = Robolectric.buildActivity(CallIncomingActivity.class, intent).setup();
        // The newest stored call record belongs to this call; blockingFirst waits for the query's
        // first emission.
        CallRecord record = CallRecordOpt.findByDescLimit(1).blockingFirst().get(0);
        assertEquals(call.callid, record.getCallId());
        assertEquals("1号楼门口机", record.getDeviceName());
        // The open screen sends a confirm and stays open.
        waitFor("confirm sent", () -> !call.requests.isEmpty());
        assertTrue(call.requests.get(0), call.requests.get(0).startsWith("confirm"));
        assertFalse(screen.get().isFinishing());
        screen.close();

        // With main paused and stopped, a pushed call posts notification 10024 on the
        // incoming-call channel instead of starting a screen, which is why the started-activity
        // queue stays empty.
        main.pause().stop();
        PlatformStub.Call background = stub.pushCall(phone, "D202", "幸福小区", "2号楼门口机");
        waitFor("call notification", () -> shadowOf(notifications).getNotification(10024) != null);
        Notification notification = shadowOf(notifications).getNotification(10024);
        assertEquals(MyNotifyManager.CHANNEL_ID_INCOMING_CALL, notification.getChannelId());
        assertEquals("2号楼门口机", shadowOf(notification).getContentTitle().toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CallIncomingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(background.callid, ((IncomingCall) opened.getSerializableExtra("key.INCOMING_CALL")).getCallId());
        assertNull(shadowOf(app).getNextStartedActivity());

        // not a Xiaomi phone: the clear cancels the shown notification itself
        int number = notifyCall(background);
        // cancelPushedCall returns true once the stub has pushed the clear.
        assertTrue(stub.cancelPushedCall(background));
        waitFor("cleared", () -> shadowOf(notifications).getNotification(number) == null);
    }

    @Test
    public void cancelledPushedCallEndsWithThePlatformsMessageAndItsClearSweepsTheNotificationFor120Seconds() throws Exception {
        // This property makes getBrandType return the brand value that the sweep below depends on.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V125");
        openMain();
        assertEquals("XIAOMI", AppManager.getPushTokenInfo().getBrandType());
        // 120 s of the sweep's 2 s ticks can't be waited for: its schedulers run on a test clock kept in step
        // with SystemClock, which times each notification
        TestScheduler rxClock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> rxClock);
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> rxClock);
        try {
            PlatformStub.Call first = stub.pushCall(phone, "D203", "幸福小区", "3号楼门口机");
            Intent intent = nextCallScreen();
            // the phone maker's channel showed the call under its number
            int firstNumber = notifyCall(first);
            assertTrue(stub.cancelPushedCall(first));
            // The screen is built only after the clear; it finishes itself and shows the
            // platform's end-of-call toast.
            ActivityController<CallIncomingActivity> screen = Robolectric.buildActivity(CallIncomingActivity.class, intent).setup();
            waitFor("ended by the platform", screen.get()::isFinishing);
            assertEquals("通话已结束", ShadowToast.getTextOfLatestToast());
            screen.close();
            assertTrue(first.requests.get(0), first.requests.get(0).startsWith("confirm"));
            // Each poll runs the sweep's due ticks without moving the clock.
            waitFor("first cleared", () -> {
                rxClock.triggerActions();
                return shadowOf(notifications).getNotification(firstNumber) == null;
            });

            // Roughly: the first sweep started at time T, so the second call is cleared at T+100;
            // at T+152 the first sweep has run past its 120 s while the second (52 s in) is still
            // running.
            advance(rxClock, 100);
            PlatformStub.Call second = stub.pushCall(phone, "D204", "幸福小区", "4号楼门口机");
            nextCallScreen();
            int secondNumber = notifyCall(second);
            assertTrue(stub.cancelPushedCall(second));
            waitFor("second cleared", () -> {
                rxClock.triggerActions();
                return shadowOf(notifications).getNotification(secondNumber) == null;
            });

            advance(rxClock, 50);
            notifyCall(first);
            notifyCall(second);
            advance(rxClock, 2);
            assertNotNull("the first call's 120 s are over", shadowOf(notifications).getNotification(firstNumber));
            assertNull("the second call's are not", shadowOf(notifications).getNotification(secondNumber));

            // The second sweep started at T+100, so by T+224 it is 124 s old: a repost now
            // survives the next tick.
            advance(rxClock, 72);
            notifyCall(second);
            advance(rxClock, 4);
            assertNotNull(shadowOf(notifications).getNotification(secondNumber));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    private int notifyCall(PlatformStub.Call call) {
        // The stub gives the number as a string; the notification goes out on the incoming-call
        // channel under that number, and the number is returned for lookups.
        int number = Integer.parseInt(call.notificationNumber);
        notifications.notify(number, new Notification.Builder(app, MyNotifyManager.CHANNEL_ID_INCOMING_CALL)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("来电").build());
        return number;
    }

    /**
     * Moves SystemClock and the sweep's scheduler on together, a tick (2 s) at a time.
     */
    private static void advance(TestScheduler rxClock, int seconds) {
        // Two-second steps, with SystemClock moved before the scheduler so each tick sees the new
        // time; an odd count rounds up, for example 5 runs s = 0, 2, 4 and moves 6 s.
        for (int s = 0; s < seconds; s += 2) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            rxClock.advanceTimeBy(2, TimeUnit.SECONDS);
        }
    }

    /**
     * The call screen the app starts when a pushed call arrives.
     */
    private Intent nextCallScreen() throws Exception {
        // An array so the lambda can store the intent it finds; each poll consumes one started
        // intent, so intents for other screens are dropped until the call screen's appears.
        Intent[] started = new Intent[1];
        waitFor("call screen started", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && CallIncomingActivity.class.getName().equals(started[0].getComponent().getClassName()));
        return started[0];
    }
}
