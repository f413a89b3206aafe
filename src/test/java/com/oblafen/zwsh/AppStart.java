/*
 * Drives the app under Robolectric from its launcher intent, through login, to the main screen,
 * against the stub platform that start() brings up first. follow() builds each activity an intent
 * names and keeps taking the next started intent until none is left, so chains of screens are
 * walked without naming them. shot() renders the decor view of each live screen into a PNG
 * numbered by the shots counter. idle() runs between steps because the app's work arrives as tasks
 * posted to the main looper.
 */
package com.oblafen.zwsh;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.oblafen.base.http.HttpManager;
import com.oblafen.stub.PlatformStub;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the stub platform with its demo account, then the app in Robolectric from its launcher
 * intent, each screen it shows saved to target/screens; it logs in on the login screen with the demo account
 * and shows Main's Home and Mine.  mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Screenshot counter, pre-incremented in shot(), so files are numbered 01, 02 and so on in
     * capture order and sorting by name gives the order the screens were seen.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        PlatformStub stub = StubPlatform.start();
        HttpManager.initializatePlatformApi();
        // The account is registered before any screen starts, so the login below with the same
        // number and password can succeed.
        stub.addAccount("13800000000", "123456");
        Application app = RuntimeEnvironment.getApplication();
        // follow returns the last activity in the launcher's chain; the lines below treat it as
        // the login screen and look up etAccount in it.
        Activity login = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        ((EditText) login.findViewById(R.id.etAccount)).setText("13800000000");
        ((EditText) login.findViewById(R.id.etPassword)).setText("123456");
        login.findViewById(R.id.btnLogin).performClick();
        WebView auth = null;
        // The login result arrives asynchronously, so this polls until the web view exists and has
        // loaded a URL; there is no timeout, so a login that never reaches the page keeps the test
        // waiting.
        while (auth == null || shadowOf((android.webkit.WebView) auth.getView()).getLastLoadedUrl() == null) {
            idle();
            auth = login.findViewById(R.id.customWebView);
        }
        // The page's script would call the bridge; Robolectric's WebView runs none, so this run does.
        android.webkit.WebView page = (android.webkit.WebView) auth.getView();
        String url = shadowOf(page).getLastLoadedUrl();
        // The token in the loaded URL's query is handed to authData so the bridge call carries it;
        // for example, a URL ending in ?token=abc gives abc, and a URL without the parameter gives
        // null.
        String token = android.net.Uri.parse(url).getQueryParameter("token");
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        // getMethod finds only public methods, inherited ones included; setAccessible lets invoke
        // call a public method declared on a class that is not itself public.
        Method authSuccess = bridge.getClass().getMethod("AuthSuccess", String.class);
        authSuccess.setAccessible(true);
        authSuccess.invoke(bridge, StubPlatform.authData(token));
        Intent next;
        // Polls the application-wide queue of started activities until the bridge call leads to a
        // new screen; like the loop above, it waits without limit.
        while ((next = shadowOf(app).getNextStartedActivity()) == null) {
            idle();
        }
        Activity main = follow(next);
        WebView home = main.findViewById(R.id.customWebView);
        System.out.println("home page: " + shadowOf((android.webkit.WebView) home.getView()).getLastLoadedUrl());
        // Home was already saved by follow when Main was first drawn; the shot after this click
        // records the Mine tab.
        main.findViewById(R.id.main_bottom_nav_mine).performClick();
        shot(main);
        StubPlatform.stop(stub);
    }

    /**
     * Starts the activity an intent names, and each one it starts in turn, saving a picture of each screen.
     */
    private Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        // Each pass takes the next started intent off the queue, so the loop ends only when the
        // last screen built starts nothing further.
        for (; intent != null; intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            // The class comes from the intent's explicit component; an intent without one has a
            // null component, and the call on it throws here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start, postCreate, resume and visible
            // before it is returned.
            activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            // A screen that finishes itself during setup is not saved, though any intent it
            // started is still followed.
            if (!activity.isFinishing()) {
                shot(activity);
            }
        }
        // This is the last activity built, or null if the first intent was null.
        return activity;
    }

    private static void idle() throws InterruptedException {
        // Runs every task that is already due on the main looper; the short sleep gives work on
        // other threads time to post back before the caller checks again.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    private void shot(Activity activity) throws Exception {
        idle();
        View view = activity.getWindow().getDecorView();
        // The view is drawn directly rather than through a window, so it must be measured and laid
        // out by hand; 720x1280 pixels matches the 360x640dp, xhdpi (2x) configuration.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, the third shot, taken of MainActivity, becomes
        // target/screens/03-MainActivity.png, relative to the working directory.
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        // Creates target/screens on first use; when the directory already exists, this does
        // nothing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
