/*
 * Robolectric tests of push registration, token upload and the push screens, run against the
 * inherited stub platform. Logging in and opening MainActivity registers with the vendor push stub
 * and uploads the tokens. The push info screen then shows those tokens, the upload result and the
 * websocket state. Other tests cover a refused upload, a failed registration, the vendor push test
 * screens with their cooldowns, and the alive alarm service. Screens opened through open() are
 * kept in a shared list so the @After method can close them, and asynchronous results are polled
 * with waitFor.
 */
package com.oblafen.zwsh;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.oblafen.base.AppManager;
import com.oblafen.base.preferences.PushTokenInfo;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.stub.VendorPushStub;
import com.oblafen.zwsh.activity.MainActivity;
import com.oblafen.zwsh.activity.pushtest.HuaweiPushTestActivity;
import com.oblafen.zwsh.activity.pushtest.OppoPushTestActivity;
import com.oblafen.zwsh.activity.pushtest.PushInfoActivity;
import com.oblafen.zwsh.activity.pushtest.TpnsPushTestActivity;
import com.oblafen.zwsh.activity.pushtest.VivoPushTestActivity;
import com.oblafen.zwsh.activity.pushtest.XiaomiPushTestActivity;
import com.oblafen.zwsh.push.PushManager;
import com.oblafen.zwsh.service.AliveAlarmService;
import com.oblafen.zwsh.websocket.SocketState;
import com.oblafen.zwsh.websocket.WebSocketManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static com.oblafen.zwsh.StubPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration and upload, the push info and push test screens, and the keep-alive service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends StubPlatform {
    /**
     * Holds the controller of every screen opened through open(), in opening order. JUnit makes a
     * new test instance per test, so the list starts empty for each test, and closeScreens empties
     * the app of them afterwards.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        // The first test waits for MainActivity's websocket to connect, so it is stopped here and
        // the next test does not start with a live connection.
        WebSocketManager.stop("test end");
    }

    /**
     * setup() creates, starts and resumes the activity. Its controller is recorded for
     * closeScreens before the instance is returned. With a null intent, Robolectric supplies a
     * default launch intent.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }


    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resource id that the websocket state icon's drawable was created from, as recorded
     * by the Robolectric drawable shadow. The tests compare it with the connected and disconnected
     * state drawables.
     */
    private static int iconRes(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.ivWebSocketState)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainRegistersPushUploadsTokensShowsThemAndLogoutUnregisters() throws Exception {
        // The manufacturer decides which brand channel is registered; with OPPO, the brand type
        // both stored and uploaded is "OPPO".
        ShadowBuild.setManufacturer("OPPO");
        String phone = "13900000101";
        StubPlatform.logIn(stub, phone, "pw1234");
        open(MainActivity.class);
        // Registration and upload finish off the test thread, so the test polls until the TPNS
        // upload result holds the success text. Only then are the stored tokens compared with what
        // the stub received.
        waitFor("upload", () -> "上传成功".equals(AppManager.getPushTokenInfo().getTpnsUploadResult()));

        PushTokenInfo info = AppManager.getPushTokenInfo();
        assertEquals("OPPO", info.getBrandType());
        assertEquals("上传成功", info.getBrandUploadResult());
        // The stub keeps the uploaded token body keyed by the phone number that logged in.
        JsonObject uploaded = stub.pushTokens.get(phone);
        assertEquals(info.getTpnsToken(), uploaded.get("tpnsToken").getAsString());
        assertEquals(info.getBrandToken(), uploaded.get("brandToken").getAsString());
        assertEquals("OPPO", uploaded.get("brandType").getAsString());

        // The state icon is checked below, so the socket must reach CONNECTED before the push info
        // screen opens.
        waitFor("socket", () -> WebSocketManager.getWebSocketState() == SocketState.CONNECTED);
        PushInfoActivity screen = open(PushInfoActivity.class);
        assertEquals("OPPO", text(screen, R.id.tvBrandType));
        assertEquals(info.getBrandToken(), text(screen, R.id.tvBrandToken));
        assertEquals(info.getTpnsToken(), text(screen, R.id.tvTpnsToken));
        assertEquals("上传成功", text(screen, R.id.tvTpnsUploadResult));
        assertEquals(R.drawable.call_register_state_connected, iconRes(screen));
        screen.findViewById(R.id.btnCopyTpnsToken).performClick();
        // The copy click posts its toast through the main looper, which is idled so the toast and
        // clipboard can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(info.getTpnsToken(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        assertTrue(stub.vendorPush.isConnected(info.getTpnsToken()));
        // Logging out must close the vendor push connection for this TPNS token. The close happens
        // asynchronously, hence the poll; the still-open screen then shows the disconnected icon.
        AppManager.logoutClearData("手动登出", screen);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("push connection closed", () -> !stub.vendorPush.isConnected(info.getTpnsToken()));
        assertEquals(R.drawable.call_register_state_disconnected, iconRes(screen));
    }

    @Test
    public void refusedUploadAndFailedRegistrationAreRecordedAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserInfo user = StubPlatform.logIn(stub, "13900000102", "pw1234");
        // Dropping the session token on the stub makes it refuse the upload as an expired login,
        // and that refusal text is what PushTokenInfo records.
        stub.tokens.remove(user.getToken());
        PushManager.register(app);
        waitFor("refused upload", () -> !android.text.TextUtils.isEmpty(AppManager.getPushTokenInfo().getTpnsUploadResult()));
        assertEquals("上传失败:登录已失效，请重新登录", AppManager.getPushTokenInfo().getTpnsUploadResult());
        // No brand channel is registered in this test, so the brand type stays empty.
        assertEquals("", AppManager.getPushTokenInfo().getBrandType());
        PushInfoActivity screen = open(PushInfoActivity.class);
        assertEquals("上传失败:登录已失效，请重新登录", text(screen, R.id.tvTpnsUploadResult));

        // With no active network, registration fails with the errorcode 10004 text. The failure is
        // delivered on the main looper, so idling suffices here without polling.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PushManager.register(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("注册失败（errorcode:10004）:network unavailable", AppManager.getPushTokenInfo().getTpnsRegisterResult());
        screen = open(PushInfoActivity.class);
        // After a failed registration, the token field shows the registration result instead of a
        // token.
        assertEquals("注册失败（errorcode:10004）:network unavailable", text(screen, R.id.tvTpnsToken));
        screen.findViewById(R.id.btnCopyTpnsToken).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No toast appears anywhere in this test, so the copy click shows nothing when the field
        // holds a failure text.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tpnsTestScreenPushesWithItsAuthorisationAndRefusesAMissingToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VendorPushStub vendor = stub.vendorPush;
        // The "token" extra is the device token the screen pushes to.
        Intent intent = new Intent(app, TpnsPushTestActivity.class).putExtra("token", "DEVTOKEN1");
        TpnsPushTestActivity screen = open(TpnsPushTestActivity.class, intent);
        // Counting existing pushes first lets the test find its own push by index, whatever the
        // stub already holds.
        int before = vendor.pushes.size();
        screen.findViewById(R.id.btnSent).performClick();
        waitFor("tpns push", () -> !text(screen, R.id.tvResult).isEmpty());
        VendorPushStub.Push push = vendor.pushes.get(before);
        assertEquals("tpns", push.vendor);
        // The Authorization header must be Basic, with the Base64 of the access id followed by a
        // colon and nothing after it.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("YOUR_TPNS_ACCESS_ID:".getBytes(StandardCharsets.UTF_8)),
                push.authorization);
        // The request body is JSON whose token_list starts with the token from the intent.
        assertEquals("DEVTOKEN1", JsonParser.parseString(push.body).getAsJsonObject().getAsJsonArray("token_list").get(0).getAsString());
        assertTrue(push.accepted);
        assertEquals(push.answer, text(screen, R.id.tvResult));

        // a second notify waits out its cooldown; a message does not
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.btnSent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal toast reports the remaining seconds; the pattern accepts any value from 10
        // to 29.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("[12][0-9]秒后再发送"));
        // A refused click sends nothing to the stub.
        assertEquals(before + 1, vendor.pushes.size());
        ((RadioButton) screen.findViewById(R.id.rbtnMessage)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.btnSent).performClick();
        waitFor("tpns message", () -> vendor.pushes.size() == before + 2);
        assertTrue(vendor.pushes.get(before + 1).accepted);

        // Without the "token" extra, the click shows the empty-token toast and no push is sent.
        TpnsPushTestActivity empty = open(TpnsPushTestActivity.class, new Intent(app, TpnsPushTestActivity.class));
        empty.findViewById(R.id.btnSent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Token不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 2, vendor.pushes.size());
    }

    @Test
    public void vendorTestScreensGetTheirAuthTokenAndPush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VendorPushStub vendor = stub.vendorPush;
        // Each row pairs a test screen class with the vendor name the stub records for its pushes.
        Object[][] screens = {
                {HuaweiPushTestActivity.class, "huawei"}, {XiaomiPushTestActivity.class, "xiaomi"},
                {OppoPushTestActivity.class, "oppo"}, {VivoPushTestActivity.class, "vivo"}};
        for (Object[] s : screens) {
            // The cast is needed because the Object[] row loses the class's generic type.
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) s[0];
            // the vendor screens share one 30 s cooldown
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            // Every vendor screen gets the same token, which is then looked for in the body below.
            Activity screen = open(type, new Intent(app, type).putExtra("token", "DEVTOKEN2"));
            int before = vendor.pushes.size();
            screen.findViewById(R.id.btnSent).performClick();
            waitFor(s[1] + " push", () -> !text(screen, R.id.tvResult).isEmpty());
            // One click must cause exactly one push.
            assertEquals(before + 1, vendor.pushes.size());
            VendorPushStub.Push push = vendor.pushes.get(before);
            assertEquals(s[1], push.vendor);
            assertTrue(s[1] + ": " + push.answer, push.accepted);
            // The body is only checked for containing the token, so no particular body layout is
            // assumed across vendors.
            assertTrue(push.body.contains("DEVTOKEN2"));
            assertEquals(push.answer, text(screen, R.id.tvResult));
        }
    }

    @Test
    public void aliveServiceRearmsItsAlarmWhileLoggedInAndStopsAfterLogout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        StubPlatform.logIn(stub, "13900000103", "pw1234");
        open(MainActivity.class);
        // MainActivity may start several services, so started intents are consumed until the one
        // for AliveAlarmService comes up.
        Intent started = shadowOf(app).getNextStartedService();
        while (!AliveAlarmService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }

        // The service is built from that real start intent, and its first command gets start id 1.
        ServiceController<AliveAlarmService> service = Robolectric.buildService(AliveAlarmService.class, started).create();
        service.startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm is an ELAPSED_REALTIME_WAKEUP alarm set 5 * 60 * 1000 = 300000 ms after the
        // current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, alarm.getTriggerAtMs());

        // the alarm fires: the service starts again and arms the next one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Firing sends the alarm's PendingIntent, which Robolectric records as another started
        // service.
        alarms.fireAlarm(alarm);
        Intent fired = shadowOf(app).getNextStartedService();
        assertEquals(AliveAlarmService.class.getName(), fired.getComponent().getClassName());
        // Handing the fired intent over as start 2 replaces the old alarm. The result is exactly
        // one scheduled alarm, again 300000 ms after the advanced clock, and the service keeps
        // running.
        service.withIntent(fired).startCommand(0, 2);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        AppManager.logoutClearData("手动登出", app);
        // After logout, the next start command cancels the alarm and the service stops itself.
        service.withIntent(fired).startCommand(0, 3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
