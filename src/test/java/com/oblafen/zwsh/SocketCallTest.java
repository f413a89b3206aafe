/*
 * Drives incoming calls end to end against a stub platform: each test logs a user in, starts the
 * app's socket and has the stub ring that user's phone. It then builds the call screen from the
 * intent the app itself started, and clicks that screen's buttons. Assertions check the screen
 * (texts, toasts, vibration, speaker) and what the stub recorded: the requests the app sent for
 * each call and the commands the door-station side received. Setup order matters: the stub starts
 * and the HTTP API is re-initialised before the login, and every test begins only once the stub
 * reports the socket logged in.
 */
package com.oblafen.zwsh;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.oblafen.IncomingMessageType;
import com.oblafen.activity.CallIncomingActivity;
import com.oblafen.base.AppManager;
import com.oblafen.base.database.opt.CallRecordOpt;
import com.oblafen.base.database.table.CallRecord;
import com.oblafen.base.preferences.PhonePreferencesHelper;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.bean.IncomingCall;
import com.oblafen.fragment.CallAnsweringFragment;
import com.oblafen.base.http.HttpManager;
import com.oblafen.stub.PlatformStub;
import com.oblafen.zwsh.websocket.WebSocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.oblafen.zwsh.StubPlatform.idle;
import static com.oblafen.zwsh.StubPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls over the platform WebSocket (jobs 18-20): the app logged in and its socket started as MainActivity
 * starts it, the stub platform ringing, the door station stand-in talking to the Peergine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketCallTest {
    /**
     * A stub of this test's own, started in setup and stopped in teardown, so accounts, calls and
     * socket sessions never carry over between tests.
     */
    private PlatformStub stub;
    private Application app;
    private UserInfo user;
    /**
     * The logged-in account's phone number; every ring targets this same number so the call
     * reaches the socket that was opened in setup.
     */
    private final String phone = "13700000001";

    @Before
    public void logInAndConnect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Audio recording is granted before any call screen exists, so answering a call is not
        // held up by a runtime permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        stub = StubPlatform.start();
        // Re-initialised only after start() has set the zwsh.stub property, so the login below
        // goes to this stub's URL.
        HttpManager.initializatePlatformApi();
        user = StubPlatform.logIn(stub, phone, "pw1234");
        // Robolectric's System.currentTimeMillis starts in 1970; a phone's is the wall clock, which call times use
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // Starts the socket with the login's URL, user id and token; the wait below returns once
        // the stub sees this user logged in over the socket, or fails after ten seconds.
        AppManager.startSocket(user.getWebsocketUrl(), user.getUserId(), user.getToken());
        waitFor("socket login", () -> stub.socket.isLoggedIn(user.getUserId()));
    }

    @After
    public void stopSocketAndStub() throws Exception {
        // The socket is stopped first, then the stub, which also clears the zwsh.stub property.
        WebSocketManager.stop("test end");
        StubPlatform.stop(stub);
    }

    @Test
    public void doorStationCallIsStoredAndShownThenDeclineSendsReject() throws Exception {
        // At least one heartbeat ping shows the socket session is live before the stub rings.
        waitFor("heartbeat", () -> stub.socket.pings.get() > 0);
        // The returned call is the stub's record: its requests list collects what the app sends
        // back (reject, agree, close) in order, and state holds the stub's view of the call.
        PlatformStub.Call call = stub.ring(phone, "D101", "幸福小区", "1号楼门口机");
        // Builds the screen from the intent the app started on the incoming message; setup() takes
        // it through create, start and resume.
        CallIncomingActivity screen = Robolectric.buildActivity(CallIncomingActivity.class, nextCallScreen()).setup().get();

        // With a limit of 1, this is the newest stored record, which must be the call just rung.
        CallRecord record = CallRecordOpt.findByDescLimit(1).blockingFirst().get(0);
        assertEquals(call.callid, record.getCallId());
        assertEquals("幸福小区", record.getCommunityName());
        assertEquals("幸福小区", text(screen, R.id.tvCommunityName));
        assertEquals("1号楼门口机", text(screen, R.id.tvDeviceName));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The phone vibrates while the call rings; the same check after the decline expects the
        // vibration to have stopped.
        assertTrue(shadowOf(vibrator).isVibrating());

        screen.findViewById(R.id.btnDecline).performClick();
        waitFor("screen closed", screen::isFinishing);
        // The decline must produce exactly one request, a reject, after which the stub marks the
        // call rejected.
        waitFor("reject sent", () -> call.requests.size() == 1);
        assertTrue(call.requests.get(0), call.requests.get(0).startsWith("reject"));
        assertEquals("rejected", call.state);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void answeredCallConnectsOpensTheDoorAndHangsUp() throws Exception {
        PlatformStub.Call call = stub.ring(phone, "D102", "幸福小区", "2号楼门口机");
        CallIncomingActivity screen = Robolectric.buildActivity(CallIncomingActivity.class, nextCallScreen()).setup().get();

        screen.findViewById(R.id.btnAccept).performClick();
        // The open-door layout may not be inflated until the answering fragment is shown, so it is
        // null-checked before its visibility is read.
        waitFor("door station connected", () -> screen.findViewById(R.id.layoutOpenDoor) != null
                && screen.findViewById(R.id.layoutOpenDoor).getVisibility() == View.VISIBLE);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.callContainer) instanceof CallAnsweringFragment);
        assertTrue(call.requests.get(0), call.requests.get(0).startsWith("agree"));
        // Accepting with the main button asks the door station for video, unlike the audio-only
        // answer in a later test.
        assertTrue(stub.door.received(call.callid).stream().anyMatch(c -> c.contains("VideoStart")));
        // Two-digit seconds under one minute, such as 00:03, show that the call timer is running.
        waitFor("duration shown", () -> text(screen, R.id.tvCallDuration).matches("00:\\d\\d"));

        // The first tap on the speaker button switches to the earpiece: a toast says so, and the
        // AudioManager reports speakerphone off.
        screen.findViewById(R.id.btnSpeaker).performClick();
        assertEquals("声音将通过听筒播放", ShadowToast.getTextOfLatestToast());
        assertFalse(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        screen.findViewById(R.id.btnOpenDoor).performClick();
        // The door-open result comes back asynchronously and is reported by a toast.
        waitFor("door result", () -> "开门成功".equals(ShadowToast.getTextOfLatestToast()));

        screen.findViewById(R.id.btnHangup).performClick();
        waitFor("screen closed", screen::isFinishing);
        assertEquals("通话已挂断", ShadowToast.getTextOfLatestToast());
        // The hang-up is the second request, after the agree, and the door station is also told to
        // terminate.
        waitFor("close sent", () -> call.requests.size() == 2);
        assertTrue(call.requests.get(1), call.requests.get(1).startsWith("close"));
        assertTrue(stub.door.received(call.callid).stream().anyMatch(c -> c.contains("terminate")));
    }

    @Test
    public void logoutMessageLogsOutOnlyWithTheCurrentToken() throws Exception {
        // Replies are counted first so that the wait below sees the reply to this logout, not an
        // earlier one.
        int replies = stub.socket.replies.size();
        // A logout carrying another login's token is acknowledged; idle() then runs the
        // main-looper work that is due, and the user must still be logged in.
        assertTrue(stub.socket.logout(user.getUserId(), "token-of-another-login"));
        waitFor("logout acknowledged", () -> stub.socket.replies.size() > replies);
        idle();
        assertTrue(AppManager.isLoggedIn());

        // A logout carrying the current token logs out, shows a toast, clears the stored token and
        // closes the socket session.
        assertTrue(stub.socket.logout(user.getUserId(), user.getToken()));
        waitFor("logged out", () -> !AppManager.isLoggedIn());
        assertEquals("当前帐号已在其它终端上登录", ShadowToast.getTextOfLatestToast());
        assertNull(AppManager.getUserInfo().getToken());
        waitFor("socket closed", () -> !stub.socket.isLoggedIn(user.getUserId()));
    }

    @Test
    public void unansweredCallClosesAfterItsWaitingTimeAndAutoAnswerAnswers() throws Exception {
        PlatformStub.Call late = stub.raiseCall(phone, "D103");
        // A call time in the same pattern the app parses, 70,000 ms before the wall clock set in
        // setup; the screen treats the call as past its waiting time and closes without sending
        // any request.
        String seventySecondsAgo = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(new Date().getTime() - 70_000));
        CallIncomingActivity.start(app, new IncomingCall("socket", IncomingMessageType.SOCKET.mName, late.callid,
                user.getUserId(), seventySecondsAgo, "D103", "幸福小区", "3号楼门口机", ""));
        CallIncomingActivity waiting = Robolectric.buildActivity(CallIncomingActivity.class, nextCallScreen()).setup().get();
        waitFor("late call closed", waiting::isFinishing);
        assertTrue(late.requests.isEmpty());

        // With auto-answer on, the next call is answered without any click, which is seen as the
        // answering fragment appearing and an agree request.
        PhonePreferencesHelper.setIncomingCallAutoAnswer(true);
        PlatformStub.Call call = stub.ring(phone, "D104", "幸福小区", "4号楼门口机");
        ActivityController<CallIncomingActivity> screen = Robolectric.buildActivity(CallIncomingActivity.class, nextCallScreen()).setup();
        CallIncomingActivity answered = screen.get();
        waitFor("auto-answered", () -> answered.getSupportFragmentManager()
                .findFragmentById(R.id.callContainer) instanceof CallAnsweringFragment);
        assertTrue(call.requests.get(0), call.requests.get(0).startsWith("agree"));
        waitFor("door station connected", () -> answered.findViewById(R.id.layoutOpenDoor).getVisibility() == View.VISIBLE);
        // the system destroys the screen while the call goes on: the call is hung up
        screen.pause().stop().destroy();
        // Destroying the screen mid-call tells the door station to terminate and sends close as
        // the second request.
        waitFor("door told", () -> stub.door.received(call.callid).stream().anyMatch(c -> c.contains("terminate")));
        waitFor("close sent", () -> call.requests.size() == 2);
    }

    @Test
    public void callEndsWithItsMessageOnAWrongDoorPasswordADoorHangUpOrAPlatformCancel() throws Exception {
        PlatformStub.Call wrongPassword = stub.ring(phone, "D105", "幸福小区", "5号楼门口机");
        // The door station is told to expect a different password, so the app's login to it fails
        // right after the accept.
        stub.door.expectCall(wrongPassword.callid, wrongPassword.captureAccount, "not-the-password");
        CallIncomingActivity first = Robolectric.buildActivity(CallIncomingActivity.class, nextCallScreen()).setup().get();
        first.findViewById(R.id.btnAccept).performClick();
        waitFor("ended on login", first::isFinishing);
        assertEquals(app.getString(R.string.call_service_register_password_error), ShadowToast.getTextOfLatestToast());
        // The failed login still ends the call on the platform: close follows the agree as the
        // second request.
        waitFor("close sent", () -> wrongPassword.requests.size() == 2);
        assertTrue(wrongPassword.requests.get(1), wrongPassword.requests.get(1).startsWith("close"));

        PlatformStub.Call hungUp = stub.ring(phone, "D106", "幸福小区", "6号楼门口机");
        CallIncomingActivity second = Robolectric.buildActivity(CallIncomingActivity.class, nextCallScreen()).setup().get();
        // Answering audio-only connects the door station without asking it for video.
        second.findViewById(R.id.btnSwitchAudio).performClick();
        waitFor("door station connected", () -> second.findViewById(R.id.layoutOpenDoor) != null
                && second.findViewById(R.id.layoutOpenDoor).getVisibility() == View.VISIBLE);
        assertFalse(stub.door.received(hungUp.callid).stream().anyMatch(c -> c.contains("VideoStart")));
        // The door station hangs up; the screen closes with its message, and no close request
        // follows the single agree.
        assertTrue(stub.door.hangUp(hungUp.callid));
        waitFor("ended by the door", second::isFinishing);
        assertEquals(app.getString(R.string.call_remote_terminate), ShadowToast.getTextOfLatestToast());
        assertEquals(1, hungUp.requests.size());

        PlatformStub.Call cancelled = stub.ring(phone, "D107", "幸福小区", "7号楼门口机");
        CallIncomingActivity third = Robolectric.buildActivity(CallIncomingActivity.class, nextCallScreen()).setup().get();
        // A cancel sent by the platform over the socket closes the screen before any answer, so
        // the app sends no request for that call.
        assertTrue(stub.socket.cancel(user.getUserId(), cancelled.callid));
        waitFor("ended by the platform", third::isFinishing);
        assertEquals("对方取消通话", ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.requests.isEmpty());
    }

    /**
     * The call screen the app starts when a call arrives.
     */
    private Intent nextCallScreen() throws Exception {
        // A one-element array lets the polling lambda keep the intent it found.
        Intent[] started = new Intent[1];
        // Each poll consumes the next started activity from the shadow's queue, so the intent
        // returned is the first one the app started.
        waitFor("call screen started", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(CallIncomingActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Reads the shown text of a TextView on the call screen.
     */
    private static String text(CallIncomingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

}
