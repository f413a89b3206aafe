/*
 * Robolectric tests that drive the settings-side screens against the stub platform. The screens
 * are feedback and its replies, the version check with upgrade dialog, download and install, the
 * about screen and its QR code, version info and the debug switch, call settings and their effect
 * on the incoming call screen, call records, and the older call setting screen. Most tests log in
 * through StubPlatform.logIn, build activities with Robolectric, follow the intents a screen
 * starts through nextStarted(), and poll the stub's asynchronous answers with waitFor. Dialog text
 * is read from the tvMessage view of the most recently shown dialog.
 */
package com.oblafen.zwsh;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.oblafen.IncomingMessageType;
import com.oblafen.activity.CallIncomingActivity;
import com.oblafen.base.AppManager;
import com.oblafen.base.FilePathSession;
import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.activity.WebViewActivity;
import com.oblafen.base.database.opt.CallRecordOpt;
import com.oblafen.base.database.table.CallRecord;
import com.oblafen.base.preferences.AppPreferencesHelper;
import com.oblafen.base.preferences.PhonePreferencesHelper;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.qbsdk.QbSdkManager;
import com.oblafen.base.qbsdk.QbsdkInitMessage;
import com.oblafen.base.qbsdk.QbsdkInitState;
import com.oblafen.base.type.VersionType;
import com.oblafen.base.utils.VersionUtil;
import com.oblafen.base.view.ToolbarView;
import com.oblafen.bean.IncomingCall;
import com.oblafen.stub.PlatformStub;
import com.oblafen.zwsh.activity.AboutUsActivity;
import com.oblafen.zwsh.activity.CallRecordActivity;
import com.oblafen.zwsh.activity.CallSettingActivity;
import com.oblafen.zwsh.activity.CallSettingsActivity;
import com.oblafen.zwsh.activity.FeedbackActivity;
import com.oblafen.zwsh.activity.MainActivity;
import com.oblafen.zwsh.activity.MyIdeaActivity;
import com.oblafen.zwsh.activity.SplashActivity;
import com.oblafen.zwsh.activity.VersionInfoActivity;
import com.oblafen.zwsh.activity.pushtest.PushInfoActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.oblafen.zwsh.StubPlatform.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 11-17 (feedback, version check and upgrade, about, version info, call settings, call records, the old call
 * settings screen) through their screens against the stub platform.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends StubPlatform {

    @After
    public void tearDown() {
        // MainActivity (and the call records test) start the platform socket; no screen here is left to stop it
        AppManager.stopSocket("test end");
    }

    // ---- helpers ----


    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Intent nextStarted() {
        // Robolectric removes each started-activity intent it returns, so repeated calls walk
        // through them in order and return null once none are left.
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Overload for a view root, used for list rows and dialog decor views; the one below takes an
     * activity.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogMessage() {
        Dialog dialog = latestDialog();
        // Returns null while no dialog has been shown, so waitFor can poll this before the dialog
        // exists.
        return dialog == null ? null : text(dialog.getWindow().getDecorView(), R.id.tvMessage);
    }

    /** Runs FileDownloader's download service in this process, as the system would on bindService. */
    private static void bindDownloadService() {
        FileDownloadService service = Robolectric.setupService(FileDownloadService.SeparateProcessService.class);
        Intent intent = new Intent(app(), FileDownloadService.SeparateProcessService.class);
        IBinder binder = service.onBind(intent);
        // Registers the service's binder for its component, so a bindService for
        // FileDownloadService.SeparateProcessService receives this in-process binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), FileDownloadService.SeparateProcessService.class), binder);
    }

    // ---- jobs ----

    @Test
    public void sendFeedbackThenReadAndAnswerItsReplies() throws Exception {
        StubPlatform.logIn(stub, "13920000001", "pw1234");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ListView list = feedback.findViewById(R.id.lvFeedbackList);
        ((EditText) feedback.findViewById(R.id.etSuggestText)).setText("门禁卡刷不开");
        feedback.findViewById(R.id.btnSubmit).performClick();
        // After a submit, the list reloads from the stub; one row means the new feedback came
        // back.
        waitFor("feedback listed", () -> list.getAdapter().getCount() == 1);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals("门禁卡刷不开", stub.feedbacks.get(0).content);

        JsonObject reply = new JsonObject();
        reply.addProperty("addtime", "2026-12-17 09:00:00");
        reply.addProperty("content", "物业已处理");
        // The reply is added on the stub side after the list loaded, so it can only appear once
        // the detail screen fetches it.
        stub.feedbacks.get(0).replies.add(reply);
        // A freshly made row 0 view is passed so the list's item click listener runs. That
        // listener starts MyIdeaActivity, which is built next from the started intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MyIdeaActivity idea = Robolectric.buildActivity(MyIdeaActivity.class, nextStarted()).setup().get();
        assertEquals("门禁卡刷不开", text(idea, R.id.tvContentText));
        ListView replies = idea.findViewById(R.id.lvFeedbackList);
        waitFor("reply shown", () -> replies.getAdapter().getCount() == 1);
        assertEquals("物业已处理", text(replies.getAdapter().getView(0, null, replies), R.id.tvItemContent));

        ((EditText) idea.findViewById(R.id.etSuggestText)).setText("谢谢");
        idea.findViewById(R.id.btnSubmit).performClick();
        waitFor("own reply shown", () -> replies.getAdapter().getCount() == 2);
        // The user's own answer is stored on the stub as the second reply, after the one added
        // above.
        assertEquals("谢谢", stub.feedbacks.get(0).replies.get(1).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void newVersionBadgeOnMineThenDownloadAndInstall() throws Exception {
        StubPlatform.logIn(stub, "13920000002", "pw1234");
        PhonePreferencesHelper.setShowEnableCallPermission(false);
        // Bound before MainActivity opens, so the upgrade download below finds the download
        // service connected.
        bindDownloadService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_bottom_nav_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View upgradeBadge = main.findViewById(R.id.tvUpgrade);
        // The badge shows only after the version check answer arrives from the stub.
        waitFor("badge", () -> upgradeBadge.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.layoutVersion).performClick();
        // The dialog message joins the stub's versionName and versionDescribe into one sentence.
        waitFor("upgrade dialog", () -> ("新版本" + stub.versionName + "，更新内容：" + stub.versionDescribe).equals(dialogMessage()));
        latestDialog().findViewById(R.id.btnPositive).performClick();
        // Each poll consumes one started intent and skips anything other than ACTION_VIEW. The
        // install intent must carry the APK MIME type and a URI ending in upgrade.apk, and the
        // downloaded file must match the stub's bytes.
        waitFor("installer", () -> {
            Intent next = nextStarted();
            if (next == null || !Intent.ACTION_VIEW.equals(next.getAction())) return false;
            assertEquals("application/vnd.android.package-archive", next.getType());
            assertTrue(next.getData().toString().endsWith("/upgrade.apk"));
            assertArrayEquals(stub.apk, Files.readAllBytes(new File(FilePathSession.createUpgradeApksDir(), "upgrade.apk").toPath()));
            return true;
        });
    }

    @Test
    public void upgradePromptAtStartCanBeSilencedForThatApk() throws Exception {
        StubPlatform.logIn(stub, "13920000003", "pw1234");
        PhonePreferencesHelper.setShowEnableCallPermission(false);
        // The Referer extra naming SplashActivity marks this as a start from the splash screen,
        // the case in which MainActivity checks for an upgrade and prompts.
        Intent fromSplash = new Intent(app(), MainActivity.class).putExtra("Referer", SplashActivity.class.getName());
        Robolectric.buildActivity(MainActivity.class, fromSplash).setup();
        waitFor("upgrade prompt", () -> latestDialog() != null && latestDialog().isShowing());
        Dialog prompt = latestDialog();
        assertEquals("发现新版本" + stub.versionName + "，更新内容：" + stub.versionDescribe, dialogMessage());
        ((CheckBox) prompt.findViewById(R.id.checkbox)).setChecked(true);
        prompt.findViewById(R.id.btnNegative).performClick();
        // Ticking the box and dismissing stores the prompted APK URL as the one not to prompt for
        // again.
        assertEquals(stub.getUrl() + "/apk/zwsh.apk", AppPreferencesHelper.getDisablePopupUpgradeApkUrl());

        // Clearing the recorded dialogs means a null latestDialog below can only mean the second
        // start showed none.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, fromSplash).setup();
        // the second start's check reaches its answer (it logs it) and then stays silent
        waitFor("second check", () -> ShadowLog.getLogs().stream()
                .filter(log -> log.msg.startsWith("进入应用检查升级时获取升级版本信息:")).count() == 2);
        // Runs anything still queued on the main thread, so a dialog posted after the log line
        // would be caught.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestDialog());
    }

    @Test
    public void aboutShowsVersionsAgreementsAndAQrCodeOfTheNewApk() throws Exception {
        // No version info is passed in, so the new version shown below has to come from the
        // screen's own request to the stub.
        Intent intent = new Intent(app(), AboutUsActivity.class).putExtra("versionInfo", (java.io.Serializable) null);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
        assertEquals("V2.1.49", text(about, R.id.tvCurrentVersion));
        waitFor("new version", () -> about.findViewById(R.id.layoutNewVersion).getVisibility() == View.VISIBLE);
        assertEquals(stub.versionName, text(about, R.id.tvNewVersion));
        Bitmap qr = ((BitmapDrawable) ((ImageView) about.findViewById(R.id.ivNewVersionQrcode)).getDrawable()).getBitmap();
        // The QR bitmap's ARGB pixels feed ZXing. The decoded text must be the stub's APK download
        // URL.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertEquals(stub.getUrl() + "/apk/zwsh.apk", decoded);

        // Rows and page paths are paired by index. Each click must start WebViewActivity with a
        // url extra containing that page.
        int[] rows = {R.id.rowAgreement, R.id.rowPrivacyPolicy};
        String[] pages = {"/zw_user_proto.html", "/zw_privacy.html"};
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent started = nextStarted();
            assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getStringExtra("url"), started.getStringExtra("url").contains(pages[i]));
        }
    }

    @Test
    public void versionInfoShowsBuildAndX5ClearsTheOptOutAndSwitchesToDebug() throws Exception {
        String phone = "13920000004";
        StubPlatform.logIn(stub, phone, "pw1234");
        // An opt-out URL is saved first so that the clear row has something to delete.
        AppPreferencesHelper.saveDisablePopupUpgradeApkUrl(stub.getUrl() + "/apk/zwsh.apk");
        ActivityController<VersionInfoActivity> controller = Robolectric.buildActivity(VersionInfoActivity.class).setup();
        VersionInfoActivity info = controller.get();
        assertTrue(text(info, R.id.tvBuildVersionName).startsWith(VersionUtil.getAppVersionName() + "_"));
        assertEquals(QbSdkManager.getInitState().getMessage(), text(info, R.id.tvX5Sdk));
        // The label is checked straight after post with no idling. This works because the
        // subscriber runs on the posting thread, turning DOWNLOADING at 42 into "(42%)".
        EventBus.getDefault().post(new QbsdkInitMessage(QbsdkInitState.DOWNLOADING, 42));
        assertEquals("内核下载中(42%)", text(info, R.id.tvX5Sdk));

        info.findViewById(R.id.layoutClearDisablePopupUpgradeUrl).performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppPreferencesHelper.getDisablePopupUpgradeApkUrl());

        Switch debug = info.findViewById(R.id.switchDebug);
        assertFalse(debug.isChecked());
        debug.performClick();
        assertEquals("将会清除应用缓存数据且重启应用，确定切换到Debug？", dialogMessage());
        // Cancelling the confirmation leaves the switch unchecked.
        latestDialog().findViewById(R.id.btnNegative).performClick();
        assertFalse(debug.isChecked());
        debug.performClick();
        latestDialog().findViewById(R.id.btnPositive).performClick();
        // Confirming switches the version type to Debug, logs out, and drops the phone's session
        // token on the stub.
        waitFor("switched", () -> AppPreferencesHelper.getVersionType() == VersionType.Debug
                && !AppManager.isLoggedIn() && !stub.tokens.containsValue(phone));
        // the restart comes after another 15 s of fixed sleep in switchVersion; leaving the screen cancels it
        controller.destroy();
    }

    @Test
    public void callSettingsSwitchesAreStoredAndRuleTheCallScreen() throws Exception {
        String phone = "13920000005";
        StubPlatform.logIn(stub, phone, "pw1234");
        CallSettingsActivity settings = Robolectric.buildActivity(CallSettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutNotify).getVisibility());
        // The notification row is visible and names the incoming call channel. Tapping it opens
        // the system channel notification settings.
        assertEquals(MyNotifyManager.CHANNEL_NAME_INCOMING_CALL, text(settings, R.id.tvIncomingChannelName));
        settings.findViewById(R.id.layoutIncomingNotify).performClick();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, nextStarted().getAction());

        Switch sound = settings.findViewById(R.id.switchIncomingSound), autoAnswer = settings.findViewById(R.id.switchAutoAnswer);
        // Defaults are sound and vibrate on, auto answer off.
        assertTrue(sound.isChecked() && ((Switch) settings.findViewById(R.id.switchIncomingVibrate)).isChecked());
        assertFalse(autoAnswer.isChecked());
        sound.performClick();
        // Turning the incoming sound off hides the call preferences layout.
        assertEquals(View.GONE, settings.findViewById(R.id.layoutCallPreferences).getVisibility());
        // Five taps on the toolbar title reveal the debug rows, each of which starts the activity
        // paired with it by index.
        for (int i = 0; i < 5; i++) ((ToolbarView) settings.findViewById(R.id.toolbarView)).getTitleView().performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutDebugInfo).getVisibility());
        autoAnswer.performClick();
        Class<?>[] debugRows = {CallRecordActivity.class, PushInfoActivity.class, VersionInfoActivity.class};
        int[] rowIds = {R.id.layoutCallRecord, R.id.layoutPush, R.id.layoutVersion};
        for (int i = 0; i < rowIds.length; i++) {
            settings.findViewById(rowIds[i]).performClick();
            assertEquals(debugRows[i].getName(), nextStarted().getComponent().getClassName());
        }

        // A new instance reads the stored switches back: sound off, auto answer on.
        CallSettingsActivity reopened = Robolectric.buildActivity(CallSettingsActivity.class).setup().get();
        assertFalse(((Switch) reopened.findViewById(R.id.switchIncomingSound)).isChecked());
        assertTrue(((Switch) reopened.findViewById(R.id.switchAutoAnswer)).isChecked());

        // the call screen: vibrates but makes no ring, and answers by itself
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded, so an empty list proves that no ring player was
        // made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The stub raises a call for this phone at device D15. The IncomingCall carries that
        // call's id and device number, and the current time formatted as yyyyMMddHHmmssSSS.
        PlatformStub.Call call = stub.raiseCall(phone, "D15");
        IncomingCall incoming = new IncomingCall("socket", IncomingMessageType.SOCKET.mName, call.callid,
                AppManager.getUserInfo().getUserId(), new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()),
                call.deviceno, "幸福小区", "1号门口机", "");
        Intent ringing = new Intent(app(), CallIncomingActivity.class).putExtra("key.INCOMING_CALL", incoming);
        ActivityController<CallIncomingActivity> screen = Robolectric.buildActivity(CallIncomingActivity.class, ringing).setup();
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(players.isEmpty());
        // Auto answer shows up as a request starting with "agree" on the stub's call.
        waitFor("answered by itself", () -> call.requests.stream().anyMatch(r -> r.startsWith("agree")));
        screen.destroy();
    }

    @Test
    public void callRecordsShowTheNewestFiftyWithARungCallFirst() throws Exception {
        String phone = "13920000006";
        UserInfo user = StubPlatform.logIn(stub, phone, "pw1234");
        // Fifty old records with times from 20200101080000000 to 20200101080049000; for example, i
        // = 7 gives 20200101080007000.
        for (int i = 0; i < 50; i++) {
            CallRecordOpt.insertWhenNotExist(new CallRecord("old" + i, "SOCKET", "socket", user.getUserId(),
                    String.format("202001010800%02d000", i), "D0", "旧小区", "旧门口机"));
        }
        // The socket is started directly so the stub can ring this user. It is stopped in finally
        // even if the call never arrives.
        AppManager.startSocket(user.getWebsocketUrl(), user.getUserId(), user.getToken());
        try {
            waitFor("socket login", () -> stub.socket.isLoggedIn(user.getUserId()));
            // A non-null result means the stub delivered the ring.
            assertNotNull(stub.ring(phone, "D16", "幸福小区", "1号门口机"));
            waitFor("call arrives", () -> {
                Intent next = nextStarted();
                return next != null && CallIncomingActivity.class.getName().equals(next.getComponent().getClassName());
            });
        } finally {
            AppManager.stopSocket("test");
        }

        CallRecordActivity records = Robolectric.buildActivity(CallRecordActivity.class).setup().get();
        RecyclerView list = records.findViewById(R.id.rlvCallRecord);
        // There are 51 records with the rung call, yet the list holds 50, and its first child is
        // the rung call. The newest record therefore comes first and the oldest is left out.
        waitFor("records", () -> list.getAdapter().getItemCount() == 50 && list.getChildCount() > 0);
        View first = list.getChildAt(0);
        assertEquals("幸福小区", text(first, R.id.tvCommunityName));
        assertEquals("1号门口机", text(first, R.id.tvDeviceName));
    }

    @Test
    public void oldCallSettingScreenShowsTheConnectionAndSwitchesVersion() throws Exception {
        UserInfo user = StubPlatform.logIn(stub, "13920000007", "pw1234");
        // Stores a TPNS token in the push info, which the screen then shows in tvToken.
        AppManager.resetPushTokenInfoByPushRegisterSuccess("", null, "TPNSTOKEN7");
        CallSettingActivity screen = Robolectric.buildActivity(CallSettingActivity.class).setup().get();
        assertEquals(user.getWebsocketUrl(), text(screen, R.id.tvServerAddress));
        assertEquals(user.getUserId(), text(screen, R.id.tvUsername));
        assertEquals("TPNSTOKEN7", text(screen, R.id.tvToken));
        ImageView state = screen.findViewById(R.id.ivStateIcon);
        // Before any connection, the state icon is the error drawable.
        assertEquals(R.drawable.call_register_state_error, shadowOf(state.getDrawable()).getCreatedFromResId());
        try {
            // Tapping the user name connects this screen's socket, which is closed in finally
            // whatever the outcome.
            screen.findViewById(R.id.tvUsername).performClick();
            waitFor("socket connected", () -> shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.call_register_state_connected);
        } finally {
            // This screen uses com.oblafen.websocket.WebSocketManager rather than AppManager's
            // socket, so tearDown does not stop it and it is closed here.
            com.oblafen.websocket.WebSocketManager.getInstance().close();
        }

        screen.findViewById(R.id.rbEnableAuto).performClick();
        // Choosing the auto option stores the auto-answer preference.
        assertTrue(PhonePreferencesHelper.isIncomingCallAutoAnswer());
        View versions = screen.findViewById(R.id.layoutVersion);
        assertEquals(View.GONE, versions.getVisibility());
        // The version buttons stay hidden until the toolbar title is tapped five times.
        for (int i = 0; i < 5; i++) ((ToolbarView) screen.findViewById(R.id.toolbarView)).getTitleView().performClick();
        assertEquals(View.VISIBLE, versions.getVisibility());
        screen.findViewById(R.id.btnVerDebug).performClick();
        latestDialog().findViewById(R.id.btnPositive).performClick();
        // Confirming the Debug button stores the Debug version type and finishes the screen for
        // the restart.
        waitFor("restart", () -> AppPreferencesHelper.getVersionType() == VersionType.Debug && screen.isFinishing());
    }
}
