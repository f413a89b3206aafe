/*
 * Covers app start, login and switching the platform version, extending StubPlatform so one stub
 * serves the whole class and the HTTP API is re-initialised before each test. Robolectric keeps
 * the app's statics from test to test, so each test clears AppManager's cached version type by
 * reflection and resets the user to an empty one, as a new process would start. The switch test
 * calls the same setup again mid-test to play the restart. Outcomes are read from Robolectric
 * shadows: the next started activity, the latest dialog or toast, scheduled alarms and process
 * kills.
 */
package com.oblafen.zwsh;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.oblafen.base.AppManager;
import com.oblafen.base.FilePathSession;
import com.oblafen.base.database.opt.CallRecordOpt;
import com.oblafen.base.database.table.CallRecord;
import com.oblafen.base.preferences.AppPreferencesHelper;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.type.VersionType;
import com.oblafen.stub.PlatformStub;
import com.oblafen.zwsh.activity.LoginActivity;
import com.oblafen.zwsh.activity.MainActivity;
import com.oblafen.zwsh.activity.SplashActivity;
import com.tencent.smtt.sdk.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static com.oblafen.zwsh.StubPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-3: start, log in, switch platform version; and the login and switch rules.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends StubPlatform {
    private Application app;

    @Before
    public void freshProcess() throws Exception {
        // Robolectric keeps the app's statics from test to test; a new process starts without them
        forgetCachedVersionType();
        // An empty UserInfo leaves the app logged out, so each test starts from the login route.
        AppManager.resetUserInfoByLogin(new UserInfo());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void endProcess() throws Exception {
        // Stops a socket that any test reaching a logged-in Main may have started.
        AppManager.stopSocket("test end");
        // Cleared again so that a version type read during this test does not carry into the next.
        forgetCachedVersionType();
    }

    /**
     * AppManager keeps the version type it read first for the life of the process (the switch restarts it).
     */
    private static void forgetCachedVersionType() throws Exception {
        // The field is private and static, which is why it is made accessible and set on a null
        // instance.
        Field versionType = AppManager.class.getDeclaredField("mVersionType");
        versionType.setAccessible(true);
        versionType.set(null, null);
    }



    /**
     * Consumes the next started activity and returns its class name, or null when nothing was
     * started or the intent has no component.
     */
    private String nextStartedActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read from the tvMessage view in the app's dialog layout; null when no
        // dialog has been shown.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
    }

    private static void confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
    }

    private static CallRecord record(int i) {
        // Builds call record i: call id "c" plus i, and a call time whose seconds field is i
        // padded to two digits (i = 7 gives 07), so a higher i is a later call.
        return new CallRecord("c" + i, "SOCKET", "socket", "U1", String.format("202612170900%02d000", i), "D1", "花园小区", "1号门");
    }

    private Intent launcherIntent() {
        // The intent a tap on the home-screen icon sends, so the splash starts as it would on a
        // phone.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void splashRoutesByLoginAndCleansExpiredFiles() throws Exception {
        // With external storage mounted, getExternalFilesDir returns the log directory instead of
        // null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
        File logDir = app.getExternalFilesDir("log");
        File runLog = new File(logDir, "run.txt");
        // One byte above 2 MiB (2,097,153 bytes); the splash must delete this run log while
        // keeping the small crash log.
        long tooBig = 2 * 1024 * 1024 + 1;
        try (RandomAccessFile big = new RandomAccessFile(runLog, "rw")) {
            big.setLength(tooBig);
        }
        File crashLog = new File(logDir, "crash.txt");
        Files.write(crashLog.toPath(), "small".getBytes());
        File rotateDir = FilePathSession.createRotateTempPicturesDir();
        Files.write(new File(rotateDir, "tmp.jpg").toPath(), new byte[]{1, 2, 3});
        // an APK of this very version (the build's own package) is a finished upgrade
        File oldApk = new File(FilePathSession.createUpgradeApksDir(), "old.apk");
        Files.copy(Paths.get("target/resources.ap_"), oldApk.toPath());
        // 52 records go in; the splash keeps 50 of them, as asserted below.
        for (int i = 0; i < 52; i++) CallRecordOpt.insertWhenNotExist(record(i));

        // With no user logged in, the splash routes to LoginActivity and finishes itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity());
        assertTrue(splash.isFinishing());
        // the run log is deleted whole; later lines start a new one
        waitFor("expired files deleted", () -> runLog.length() < tooBig && !rotateDir.exists() && !oldApk.exists());
        assertTrue(crashLog.exists());
        assertEquals(50, CallRecordOpt.findByDescLimit(100).blockingFirst().size());

        // Once logged in, the splash opens MainActivity instead and passes its own class name as
        // the Referer extra.
        StubPlatform.logIn(stub, "13800000101", "abc123");
        splash = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup().get();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), main.getStringExtra("Referer"));
        assertTrue(splash.isFinishing());
    }

    /**
     * Starts a login and plays the browser's part of the auth page the app loads: keeps its cookie and
     * calls the page bridge with what the page hands to AuthSuccess.
     */
    @Test
    public void logInThroughTheAuthPageSavesTheUserAndOpensMain() throws Exception {
        PlatformStub.Account account = stub.addAccount("13800000102", "abc123");
        // The account field is filled below with spaces around the number; the stored account is
        // expected without them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etAccount)).setText(" 13800000102 ");
        ((EditText) login.findViewById(R.id.etPassword)).setText("abc123");
        login.findViewById(R.id.btnLogin).performClick();

        android.webkit.WebView authPage = authPageOf(login);
        String url = shadowOf(authPage).getLastLoadedUrl();
        String data;
        // The auth page is fetched over HTTP because the WebView's script does not run; its
        // Set-Cookie header goes into the CookieManager the app reads from.
        try (Response page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            CookieManager.getInstance().setCookie(url, page.header("Set-Cookie"));
            // Captures the argument passed to AuthSuccess on the page, from the first
            // AuthSuccess(' to the last ') on the same line.
            Matcher m = Pattern.compile("AuthSuccess\\('(.*)'\\)").matcher(page.body().string());
            assertTrue(m.find());
            data = m.group(1);
        }
        // The page bridge is registered under the name android; setAccessible lets the reflective
        // call go through even if the bridge class is not public.
        Object bridge = shadowOf(authPage).getJavascriptInterface("android");
        Method authSuccess = bridge.getClass().getMethod("AuthSuccess", String.class);
        authSuccess.setAccessible(true);
        authSuccess.invoke(bridge, data);

        waitFor("main started", login::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
        UserInfo stored = AppPreferencesHelper.getUserInfo();
        assertEquals(account.userId, stored.getUserId());
        assertEquals("13800000102", stored.getAccount());
        assertTrue(stub.tokens.containsKey(stored.getToken()));
        // Gson without HTML escaping keeps the equals sign literal, so the stored cookie can be
        // matched as token= followed by the saved token.
        assertTrue(new GsonBuilder().disableHtmlEscaping().create().toJson(AppPreferencesHelper.getLoginCookie()).contains("token=" + stored.getToken()));
    }

    private static android.webkit.WebView authPageOf(LoginActivity login) throws Exception {
        android.webkit.WebView[] page = new android.webkit.WebView[1];
        waitFor("auth page loaded", () -> {
            // The layout holds a wrapper WebView; getView() gives the platform WebView whose
            // shadow records the loaded URL, and the wait ends once a URL has been loaded.
            com.tencent.smtt.sdk.WebView x5 = login.findViewById(R.id.customWebView);
            page[0] = x5 == null ? null : (android.webkit.WebView) x5.getView();
            return page[0] != null && shadowOf(page[0]).getLastLoadedUrl() != null;
        });
        return page[0];
    }

    @Test
    public void loginIsRefusedWithAMessage() throws Exception {
        stub.addAccount("13800000103", "abc123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.etAccount);
        EditText password = login.findViewById(R.id.etPassword);
        View button = login.findViewById(R.id.btnLogin);

        // Empty phone, a 10-digit phone and a blank password are each refused by a toast before
        // any request is made, so no dialog has appeared by this point.
        button.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("1380000010");
        button.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("13800000103");
        password.setText("   ");
        button.performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        password.setText("abc124");
        // A wrong password is refused by the stub, and the app shows the refusal in a dialog.
        button.performClick();
        waitFor("wrong password refused", () -> "密码错误".equals(dialogMessage()));

        // the right password, but the auth page fails to load
        password.setText("abc123");
        button.performClick();
        android.webkit.WebView authPage = authPageOf(login);
        // Reports a load error with code -2 to the page's client; the dialog message carries that
        // code in parentheses.
        shadowOf(authPage).getWebViewClient().onReceivedError(authPage, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(authPage).getLastLoadedUrl());
        waitFor("auth failure shown", () -> "授权页面加载失败（-2）".equals(dialogMessage()));

        // After both refusals the login screen stays open, nothing else has started and the user
        // is not logged in.
        assertFalse(login.isFinishing());
        assertNull(nextStartedActivity());
        assertFalse(AppManager.isLoggedIn());
    }

    @Test
    public void fifteenQuickTapsOnTheLogoSwitchToDebugAndRestart() throws Exception {
        // A saved account that the version switch must keep.
        UserInfo kept = new UserInfo();
        kept.setAccount("13800000104");
        AppManager.resetUserInfoByLogin(kept);
        // A call record that the version switch must delete.
        CallRecordOpt.insertWhenNotExist(record(1));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The version label stays hidden until a different platform version has been chosen.
        assertEquals(View.GONE, login.findViewById(R.id.tvVersionType).getVisibility());

        // Fourteen quick taps show nothing; the fifteenth asks for confirmation of the switch.
        for (int i = 0; i < 14; i++) login.findViewById(R.id.ivLogo).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        login.findViewById(R.id.ivLogo).performClick();
        assertEquals("确定切换到Debug？", dialogMessage());
        confirmLatestDialog();

        // Waits up to 20 seconds for the app to kill its own process after the switch.
        waitFor("restart", 20, () -> ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(VersionType.Debug, AppPreferencesHelper.getVersionType());
        assertEquals("13800000104", AppPreferencesHelper.getUserInfo().getAccount());
        assertTrue(CallRecordOpt.findByDescLimit(10).blockingFirst().isEmpty());
        // The restart is scheduled as an alarm whose pending intent opens SplashActivity.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(SplashActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(login.isFinishing());

        // the restarted process shows the platform version on Login and Main
        freshProcess();
        // After the simulated restart, the login screen shows the chosen version.
        TextView loginVersion = Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.tvVersionType);
        waitFor("version shown", () -> loginVersion.getVisibility() == View.VISIBLE);
        assertEquals("Debug", loginVersion.getText().toString());
        // Logging in and opening Main shows the same version label there.
        StubPlatform.logIn(stub, "13800000104", "abc123");
        TextView mainVersion = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tvVersionType);
        assertEquals(View.VISIBLE, mainVersion.getVisibility());
        assertEquals("Debug", mainVersion.getText().toString());
    }
}
