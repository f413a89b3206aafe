package com.oblafen.zwsh;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.oblafen.activity.CallPushAcceptActivity;
import com.oblafen.activity.CallingActivity;
import com.oblafen.services.SmallWinService;
import com.oblafen.base.http.HttpManager;
import com.oblafen.stub.PlatformStub;
import com.oblafen.zwsh.activity.CallPushActivity;
import com.oblafen.zwsh.websocket.WebSocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static com.oblafen.zwsh.StubPlatform.idle;
import static com.oblafen.zwsh.StubPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call from a push notification (job 21): the notification's link, the accept screen and the old call screen
 * (CallingActivity through LiveManager) over the door station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCallTest {
    /**
     * The logged-in user's number; logIn signs in with it and link puts it in the usersno
     * parameter.
     */
    private final String phone = "13700000002";
    /**
     * Every controller follow built, in order, so the last entry is the newest screen; all of them
     * are closed after each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private PlatformStub stub;
    private Application app;
    /**
     * The return-window service built in accept; a test may destroy it while the call goes on.
     */
    private ServiceController<SmallWinService> returnWindow;

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = StubPlatform.start();
        HttpManager.initializatePlatformApi();
        StubPlatform.logIn(stub, phone, "pw1234");
        // Robolectric's System.currentTimeMillis starts in 1970; a phone's is the wall clock, which push times use
        SystemClock.setCurrentTimeMillis(new Date().getTime());
    }

    @After
    public void closeScreensAndStub() throws Exception {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        WebSocketManager.stop("test end");
        StubPlatform.stop(stub);
    }

    @Test
    public void pushLinkOpensTheCallThatConnectsOpensTheDoorAndHangsUp() throws Exception {
        // The stub opens a call from device D201 to this phone; the callid from that call goes
        // into the link.
        PlatformStub.Call call = stub.raiseCall(phone, "D201");
        // the app is not running: the link starts it, and its main screen goes on to the accept screen
        Activity accept = follow(link(call.callid, "D201", new Date()), true);
        assertTrue(accept instanceof CallPushAcceptActivity);
        assertEquals("幸福小区", ((TextView) accept.findViewById(R.id.tvCommunityName)).getText().toString());
        assertEquals("1号楼门口机", ((TextView) accept.findViewById(R.id.tvDeviceName)).getText().toString());

        CallingActivity calling = accept(accept, call);
        calling.findViewById(R.id.btnSpeaker).performClick();
        assertEquals("声音将通过听筒播放", ShadowToast.getTextOfLatestToast());
        calling.findViewById(R.id.btnOpenDoor).performClick();
        waitFor("door result", () -> "开门成功".equals(ShadowToast.getTextOfLatestToast()));
        // the system may end the return window's service while the call goes on
        returnWindow.destroy();
        calling.findViewById(R.id.btnHangup).performClick();
        waitFor("screen closed", calling::isFinishing);
        // Idling runs the posted work that sends the close; the requests list then holds agree
        // first and close, with "normal", second.
        idle();
        waitFor("close sent", () -> call.requests.size() == 2);
        assertTrue(call.requests.get(1), call.requests.get(1).startsWith("close") && call.requests.get(1).contains("normal"));
    }

    @Test
    public void expiredPushLinkIsRefusedAndADeclinedCallSendsReject() throws Exception {
        PlatformStub.Call expired = stub.raiseCall(phone, "D202");
        // The link's time is 120 s in the past: CallPushActivity refuses it, finishes with a
        // toast, and the expired call never gets a request.
        Activity refused = follow(link(expired.callid, "D202", new Date(new Date().getTime() - 120_000)), false);
        assertTrue(refused instanceof CallPushActivity);
        assertTrue(refused.isFinishing());
        assertEquals("接听电话超时", ShadowToast.getTextOfLatestToast());

        PlatformStub.Call call = stub.raiseCall(phone, "D203");
        // the app is running: the link goes straight to the accept screen
        Activity accept = follow(link(call.callid, "D203", new Date()), false);
        assertTrue(accept instanceof CallPushAcceptActivity);
        accept.findViewById(R.id.btnDecline).performClick();
        waitFor("screen closed", accept::isFinishing);
        // Declining sends exactly one request, a reject, and never an agree.
        assertEquals(1, call.requests.size());
        assertTrue(call.requests.get(0), call.requests.get(0).startsWith("reject"));
        assertTrue(expired.requests.isEmpty());
    }

    @Test
    public void leftCallShowsTheReturnWindowAndEndsItselfAfter60Seconds() throws Exception {
        // the call's 60 s can't be waited for: its timer runs on a test clock
        TestScheduler rxClock = new TestScheduler();
        // Both the computation and the new-thread schedulers go to rxClock, so whichever one the
        // call's timer uses, advanceTimeBy drives it.
        RxJavaPlugins.setComputationSchedulerHandler(s -> rxClock);
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> rxClock);
        try {
            PlatformStub.Call call = stub.raiseCall(phone, "D204");
            CallingActivity calling = accept(follow(link(call.callid, "D204", new Date()), false), call);
            // accept's follow added CallingActivity's controller last, so it is the final entry.
            ActivityController<?> screen = screens.get(screens.size() - 1);

            // Pausing the call screen shows the return window; its button is found among the views
            // held by the WindowManager shadow.
            screen.pause();
            assertFalse("return window shown", SmallWinService.getInstance().isHide());
            WindowManager windows = (WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
            View returnButton = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream()
                    .map(v -> (View) v.findViewById(R.id.ivReturnCall)).filter(v -> v != null).findFirst().get();
            returnButton.performClick();
            // The button starts CallingActivity again; delivering that intent as a new intent and
            // resuming hides the window.
            Intent back = shadowOf(app).getNextStartedActivity();
            assertEquals(CallingActivity.class.getName(), back.getComponent().getClassName());
            screen.newIntent(back).resume();
            assertTrue("return window hidden", SmallWinService.getInstance().isHide());

            TestScheduler ioClock = new TestScheduler();
            // The io scheduler is replaced only at this point, so earlier requests ran normally;
            // the close that the timeout sends waits on ioClock until triggerActions.
            RxJavaPlugins.setIoSchedulerHandler(s -> ioClock);
            rxClock.advanceTimeBy(60, TimeUnit.SECONDS);
            // the screen waits for the platform to have the close: destroying a closed screen cancels the request
            assertFalse(calling.isFinishing());
            ioClock.triggerActions();
            waitFor("screen closed", calling::isFinishing);
            // Two requests: the agree from accept, then the close that carries talkTimeout.
            assertEquals(2, call.requests.size());
            assertTrue(call.requests.get(1), call.requests.get(1).contains("talkTimeout"));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    /**
     * Accepts with video on the accept screen and waits for the call screen it opens to connect.
     */
    private CallingActivity accept(Activity accept, PlatformStub.Call call) throws Exception {
        // Overlays are allowed before the click, and the search below requires that the return
        // window's service was started.
        ShadowSettings.setCanDrawOverlays(true);
        accept.findViewById(R.id.btnAccept).performClick();
        waitFor("accept screen closed", accept::isFinishing);
        assertTrue(call.requests.get(0), call.requests.get(0).startsWith("agree"));
        Intent window;
        // Walks the queue of started services, skipping others, until SmallWinService's intent
        // turns up or the queue runs out (null).
        do {
            // the app also starts its keep-alive service
            window = shadowOf(app).getNextStartedService();
        } while (window != null && !window.getComponent().getClassName().equals(SmallWinService.class.getName()));
        assertNotNull("return window service started", window);
        // Only onCreate is run on the service.
        returnWindow = Robolectric.buildService(SmallWinService.class, window).create();
        // The call screen is the next activity started after accept; follow builds it as a screen
        // that is not the task root.
        Activity calling = follow(shadowOf(app).getNextStartedActivity(), false);
        assertTrue(calling instanceof CallingActivity);
        // The open-door button becomes clickable once the door station connects; the call timer
        // still reads 00:00 at that point.
        waitFor("door station connected", () -> calling.findViewById(R.id.btnOpenDoor).isClickable());
        assertEquals("00:00", ((TextView) calling.findViewById(R.id.tvCallTime)).getText().toString());
        return (CallingActivity) calling;
    }

    /**
     * The push notification's link, as the manifest routes it.
     */
    private Intent link(String callId, String deviceNo, Date time) {
        // The time is formatted to the millisecond as 17 digits; the device and community names
        // are non-ASCII, so they go through Uri.encode.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("callpush://com.oblafen.zwsh/callincoming?callid=" + callId
                + "&usersno=" + phone + "&name=" + Uri.encode("1号楼门口机") + "&deviceno=" + deviceNo
                + "&communityname=" + Uri.encode("幸福小区")
                + "&time=" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(time)));
        // The manifest decides which activity handles this link; naming it explicitly lets follow
        // read the class from the component.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, target.activityInfo.name);
        return intent;
    }

    /**
     * Starts the screen an intent names, and each screen that one starts in turn; returns the last.
     */
    private Activity follow(Intent intent, boolean taskRoot) throws Exception {
        // Returns null when the first intent is already null.
        Activity activity = null;
        for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            // The screen's class is loaded by name from the intent, so any activity the app starts
            // can be built.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent);
            // Set before setup so the screen's onCreate already sees whether it is the task root.
            shadowOf(screen.get()).setIsTaskRoot(taskRoot);
            // Added before setup so the controller is still closed after the test if setup throws.
            screens.add(screen);
            activity = screen.setup().get();
            // Idling lets any start that was posted reach the queue before the loop reads its next
            // intent.
            idle();
        }
        return activity;
    }
}
