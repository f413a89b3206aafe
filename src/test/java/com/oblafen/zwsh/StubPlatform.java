package com.oblafen.zwsh;

import com.oblafen.base.AppManager;
import com.oblafen.base.constant.PlatformConfig;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.utils.MD5Utils;
import com.oblafen.stub.PlatformStub;
import com.oblafen.zwsh.web.JsInterface;

import android.os.Looper;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stub platform for a test class and points the app at it (the zwsh.stub setting); plays the
 * browser's part of the login auth page, whose script Robolectric's WebView does not run. Test classes that
 * share one stub extend it.
 */
public abstract class StubPlatform {
    protected static PlatformStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = start();
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stop(stub);
    }

    @Before
    public void connectApp() throws Exception {
        HttpManager.initializatePlatformApi();
    }

    /**
     * The app's HttpManager is to be re-initialised (HttpManager.initializatePlatformApi) once the Application
     * runs, before the first request of each test.
     */
    public static PlatformStub start() throws Exception {
        PlatformStub stub = new PlatformStub();
        stub.start(0);
        System.setProperty("zwsh.stub", stub.getUrl());
        return stub;
    }

    public static void stop(PlatformStub stub) throws Exception {
        stub.stop();
        System.clearProperty("zwsh.stub");
    }

    /**
     * The data the auth page hands to AuthSuccess(data) for this login token.
     */
    public static String authData(String token) throws Exception {
        String url = String.format(PlatformConfig.getLoginAuthUrlFormat(), 1, URLEncoder.encode(token, "utf-8"));
        String page = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        Matcher matcher = Pattern.compile("AuthSuccess\\('(.*)'\\)").matcher(page);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Logs in as LoginActivity and LoginAuthFragment do, without their screens: an account made on the stub.
     */
    public static UserInfo logIn(PlatformStub stub, String phone, String password) throws Exception {
        stub.addAccount(phone, password);
        String passwordMd5 = MD5Utils.digest(password).toLowerCase();
        String token = HttpManager.userLogin(phone, passwordMd5).blockingFirst().getData().getToken();
        UserInfo userInfo = new JsInterface().parseAuthParameter(authData(token));
        userInfo.setAccount(phone);
        userInfo.setPassword(passwordMd5);
        userInfo.setPhone(phone);
        userInfo.setToken(token);
        AppManager.resetUserInfoByLogin(userInfo);
        return userInfo;
    }

    /**
     * Runs the main looper, its clock moving on as a phone's does, until the condition holds (the app's work
     * runs on RxJava, WebSocket and stub threads too), for at most the given seconds.
     */
    public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, 10, condition);
    }

    /**
     * Runs what the main looper has due within the next 20 ms.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
