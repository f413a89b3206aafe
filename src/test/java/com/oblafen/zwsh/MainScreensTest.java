/*
 * Robolectric tests that drive the main screen, its Home and Mine tabs and the platform web page
 * against the `stub` platform that the class inherits from StubPlatform. Each test logs a user in
 * on the stub, builds the activity under test, and checks what it starts through the shadow
 * application's queue of started intents, as well as through dialogs, toasts and WebView shadows.
 * The helpers turn a link tap into a call on the page's URL override, read or confirm the latest
 * dialog, and hand a child page's result back to its parent. setUp resets the logged-in user
 * before every test, and tearDown stops AppManager's socket afterwards.
 */
package com.oblafen.zwsh;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.oblafen.base.AppManager;
import com.oblafen.base.preferences.AppPreferencesHelper;
import com.oblafen.base.preferences.PhonePreferencesHelper;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.view.ToolbarView;
import com.oblafen.zwsh.activity.AboutUsActivity;
import com.oblafen.zwsh.activity.AccountSettingsActivity;
import com.oblafen.zwsh.activity.CallSettingsActivity;
import com.oblafen.zwsh.activity.FeedbackActivity;
import com.oblafen.zwsh.activity.LoginActivity;
import com.oblafen.zwsh.activity.MainActivity;
import com.oblafen.zwsh.activity.PlatformWebActivity;
import com.oblafen.zwsh.callpermission.CallPermissionOtherActivity;
import com.oblafen.zwsh.fragment.HomeFragment;
import com.oblafen.zwsh.fragment.MineFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static com.oblafen.zwsh.StubPlatform.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6-9: the main shell, Home, the platform web page and Mine.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest extends StubPlatform {
    /**
     * The Robolectric application, set in setUp; its shadow queues every activity the code under
     * test starts.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps the app's statics from test to test; a new process starts logged out
        AppManager.resetUserInfoByLogin(new UserInfo());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Runs after every test, whatever that test opened, so a socket a logged-in main screen
        // started is stopped with the reason "test end".
        AppManager.stopSocket("test end");
    }



    private Intent nextStartedActivity() {
        // Removes and returns the oldest intent in the shadow application's started-activity
        // queue, or null once it is empty; each call consumes one entry.
        return shadowOf(app).getNextStartedActivity();
    }

    private void forgetStartedActivities() {
        while (nextStartedActivity() != null) ;
    }

    private static String classOf(Intent intent) {
        // Null for a null intent or for one with no explicit component, so a comparison fails as
        // an assertion rather than throwing.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown or the latest one is no longer showing, which lets a
        // test assert that no prompt is up; otherwise the text of its tvMessage view.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
    }

    private static void confirmLatestDialog() {
        // Throws if no dialog has been shown yet; it clicks whatever dialog came last, even one
        // already dismissed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
    }

    private static WebView systemWebViewOf(Activity activity, int id) {
        // The view under this id is the SDK's WebView wrapper; getView hands back the Android
        // WebView it draws with, which is the one Robolectric's WebView shadow can inspect.
        com.tencent.smtt.sdk.WebView x5 = activity.findViewById(id);
        return (WebView) x5.getView();
    }

    /**
     * A tap on a link in the page: the WebView's hit test names the anchor, then the page navigates.
     */
    private static boolean tapLink(WebView page, String url) {
        // Sets up the hit test as a real tap on an anchor with this URL would, before the page's
        // WebViewClient is asked about the URL.
        shadowOf(page).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        // True means the client handled the URL itself, for example by starting a screen; false
        // means the WebView loads it in place.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    private MainActivity startMain() {
        // setup() runs create, start, post-create, resume and visible, so the fragments and the
        // first dialog exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void mainShowsHomeOrMineAndOffersTheCallPermissionGuideOnce() throws Exception {
        StubPlatform.logIn(stub, "13800000201", "abc123");
        MainActivity main = startMain();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(home.isVisible());

        // This test never turns the call-permission guide off, so the first main screen of a
        // logged-in user shows it.
        assertEquals("为了让您能更加及时收到音视频通话邀请，前往开启通话权限？", dialogMessage());
        // The queue is drained first so the intent checked next is the one the confirm button
        // starts, not anything main started during setup.
        forgetStartedActivities();
        confirmLatestDialog();
        assertEquals(CallPermissionOtherActivity.class.getName(), classOf(nextStartedActivity()));

        main.findViewById(R.id.main_bottom_nav_mine).performClick();
        // The tab click commits its fragment change asynchronously; idling the main looper runs it
        // before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isHidden());
        // Tab switches hide and show fragments rather than replacing them: the same HomeFragment
        // instance is visible again after coming back.
        Fragment mine = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MineFragment).findFirst().get();
        assertTrue(mine.isVisible());
        main.findViewById(R.id.main_bottom_nav_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isVisible());
        assertTrue(mine.isHidden());

        // Nothing is showing now, so any message seen after the next build would come from the new
        // activity.
        assertNull(dialogMessage());
        // started again to open a screen: no guide this time; recreated, it opens that screen no more and
        // takes up its restored page instead of adding another
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("targetClassName", AboutUsActivity.class.getName())).setup();
        // The targetClassName extra makes this MainActivity start the named screen straight away,
        // and the guide does not appear again.
        assertNull(dialogMessage());
        assertEquals(AboutUsActivity.class.getName(), classOf(nextStartedActivity()));
        // recreate tears the activity down and rebuilds it from saved state; the asserts below
        // require that the extra is not acted on a second time and that the restored HomeFragment
        // is reused, leaving exactly one.
        again.recreate();
        assertNull(nextStartedActivity());
        assertEquals(1, again.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeFragment).count());
    }

    @Test
    public void homeLoadsTheHomePageOpensTappedLinksAndLogsOutOnTheNoLoginPage() throws Exception {
        StubPlatform.logIn(stub, "13800000202", "abc123");
        // Set before main is built, so the call-permission guide is kept out of this test.
        PhonePreferencesHelper.setShowEnableCallPermission(false);
        MainActivity main = startMain();
        WebView home = systemWebViewOf(main, R.id.customWebView);
        // Home loads the stub's /home/index under its base URL as part of main's setup.
        assertEquals(stub.getUrl() + "/home/index", shadowOf(home).getLastLoadedUrl());
        forgetStartedActivities();

        // A link outside Home's own pages is handled by the client (true) and opened in
        // PlatformWebActivity, with the full URL, query included, as the intent's data.
        assertTrue(tapLink(home, stub.getUrl() + "/page/pay?month=12"));
        Intent web = nextStartedActivity();
        assertEquals(PlatformWebActivity.class.getName(), classOf(web));
        assertEquals(stub.getUrl() + "/page/pay?month=12", web.getDataString());

        // the platform sends a page whose session has ended on to its no-login page
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, stub.getUrl() + "/Error/NoLogin"));
        assertFalse(AppManager.isLoggedIn());
        assertEquals("授权信息已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), classOf(nextStartedActivity()));
    }

    @Test
    public void homeKeepsItsOwnPagesAndOpensOneChildPageAtATime() throws Exception {
        StubPlatform.logIn(stub, "13800000205", "abc123");
        PhonePreferencesHelper.setShowEnableCallPermission(false);
        MainActivity main = startMain();
        WebView home = systemWebViewOf(main, R.id.customWebView);
        forgetStartedActivities();

        // A URL on Home's own path, even with a different query, returns false: the WebView loads
        // it in place and nothing is started.
        assertFalse(tapLink(home, stub.getUrl() + "/home/index?tab=2"));
        assertNull(nextStartedActivity());
        assertTrue(tapLink(home, stub.getUrl() + "/page/notice"));
        // Child pages start for a result; while this one is open, the next link is still handled
        // (true) but starts nothing.
        Intent child = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(tapLink(home, stub.getUrl() + "/page/bill"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Reporting the child as cancelled frees the slot, so the same bill link now starts a page
        // whose data is that URL.
        shadowOf(main).receiveResult(child, Activity.RESULT_CANCELED, null);
        assertTrue(tapLink(home, stub.getUrl() + "/page/bill"));
        assertEquals(stub.getUrl() + "/page/bill", shadowOf(main).getNextStartedActivityForResult().intent.getDataString());
    }

    @Test
    public void platformWebPageTakesItsTitleGoesBackAndReturnsTheMainPage() throws Exception {
        StubPlatform.logIn(stub, "13800000203", "abc123");
        String pageUrl = stub.getUrl() + "/page/repair";
        PlatformWebActivity activity = Robolectric.buildActivity(PlatformWebActivity.class,
                new Intent(app, PlatformWebActivity.class).setData(Uri.parse(pageUrl))).setup().get();
        WebView page = systemWebViewOf(activity, R.id.webView);
        assertEquals(pageUrl, shadowOf(page).getLastLoadedUrl());

        // The chrome client's title callback is what sets the toolbar title.
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "报修");
        assertEquals("报修", ((ToolbarView) activity.findViewById(R.id.toolbarView)).getTitleView().getText().toString());

        // With history to return to, a back press steps the WebView back exactly once and leaves
        // the activity open.
        shadowOf(page).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A Home URL met inside a platform page is handed back: the page finishes with RESULT_OK
        // and that URL as its result data, for its opener to load.
        assertTrue(tapLink(page, stub.getUrl() + "/home/index?tab=2"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(stub.getUrl() + "/home/index?tab=2", shadowOf(activity).getResultIntent().getDataString());
    }

    private static ActivityController<PlatformWebActivity> openPage(Intent intent) {
        // Returns the controller, not the activity, so returnToParent can later pause, stop and
        // destroy the child.
        return Robolectric.buildActivity(PlatformWebActivity.class, intent).setup();
    }

    /**
     * The child page finishes with its result, is destroyed, and its result reaches the parent.
     */
    private static void returnToParent(ActivityController<PlatformWebActivity> child, PlatformWebActivity parent, Intent toChild) {
        // The result code and intent are read before the child is destroyed, then delivered to the
        // parent against the intent that started the child, which is how the parent ties the
        // result to its request.
        assertTrue(child.get().isFinishing());
        int resultCode = shadowOf(child.get()).getResultCode();
        Intent result = shadowOf(child.get()).getResultIntent();
        child.pause().stop().destroy();
        shadowOf(parent).receiveResult(toChild, resultCode, result);
    }

    /**
     * A link to another page opens a child page (one at a time); a URL the child meets that belongs to an
     * open page or to Main goes back up the stack to its owner.
     */
    @Test
    public void platformPagesHandAUrlBackUpTheStackToItsOwner() throws Exception {
        StubPlatform.logIn(stub, "13800000206", "abc123");
        String a = stub.getUrl() + "/page/stack-a";
        PlatformWebActivity pageA = openPage(new Intent(app, PlatformWebActivity.class).setData(Uri.parse(a))).get();
        WebView webA = systemWebViewOf(pageA, R.id.webView);

        // Page A's own URL with a new query stays in A; only a different page opens a child.
        assertFalse(tapLink(webA, a + "?tab=2"));
        assertTrue(tapLink(webA, stub.getUrl() + "/page/stack-b"));
        Intent toB = shadowOf(pageA).getNextStartedActivityForResult().intent;
        // While B is open, a link to C is handled but starts nothing, as on Home.
        assertTrue(tapLink(webA, stub.getUrl() + "/page/stack-c"));
        assertNull(shadowOf(pageA).getNextStartedActivityForResult());

        ActivityController<PlatformWebActivity> pageB = openPage(toB);
        // B meets a URL that belongs to A; once B's result reaches A, A loads that URL itself and
        // stays open.
        assertTrue(tapLink(systemWebViewOf(pageB.get(), R.id.webView), a + "?id=7"));
        returnToParent(pageB, pageA, toB);
        assertFalse(pageA.isFinishing());
        assertEquals(a + "?id=7", shadowOf(webA).getLastLoadedUrl());

        // Second round: a Home URL met in B is passed on by A too, which finishes with it as its
        // own result so it keeps travelling up the stack toward Main.
        assertTrue(tapLink(webA, stub.getUrl() + "/page/stack-b"));
        toB = shadowOf(pageA).getNextStartedActivityForResult().intent;
        pageB = openPage(toB);
        assertTrue(tapLink(systemWebViewOf(pageB.get(), R.id.webView), stub.getUrl() + "/home/index"));
        returnToParent(pageB, pageA, toB);
        assertTrue(pageA.isFinishing());
        assertEquals(stub.getUrl() + "/home/index", shadowOf(pageA).getResultIntent().getDataString());
    }

    /**
     * Each kind of file input opens its own picker; what the user chose, or nothing when the pick was
     * cancelled, goes back to the page's input.
     */
    @Test
    public void fileInputsOpenTheirPickerAndGetTheChosenUri() throws Exception {
        // All four permissions are granted before the activity is built, so every picker check
        // runs with them in place.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PlatformWebActivity activity = Robolectric.buildActivity(PlatformWebActivity.class,
                new Intent(app, PlatformWebActivity.class).setData(Uri.parse(stub.getUrl() + "/page/upload"))).setup().get();
        WebView page = systemWebViewOf(activity, R.id.webView);
        Object[][] inputs = {
                // accept, capture, picker action, picker type, chosen (null: cancelled)
                {"image/png", false, Intent.ACTION_PICK, "image/*", Uri.parse("content://media/external/images/media/7")},
                {"image/*", true, MediaStore.ACTION_IMAGE_CAPTURE, null, null},
                {"audio/*", true, MediaStore.Audio.Media.RECORD_SOUND_ACTION, null, Uri.parse("content://media/external/audio/media/8")},
                {"video/*", true, MediaStore.ACTION_VIDEO_CAPTURE, null, null},
                {"application/pdf", false, Intent.ACTION_GET_CONTENT, "application/pdf", Uri.parse("content://media/external/file/9")}};
        for (Object[] input : inputs) {
            // Uri.EMPTY in a one-element array marks the callback as not yet called; it may hand
            // back null for a cancel or an array of choices, and either replaces this marker.
            Uri[][] handedBack = {{Uri.EMPTY}};
            // The lambda writes through the array because a captured local has to be effectively
            // final.
            shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> handedBack[0] = uris, chooser((String) input[0], (Boolean) input[1]));
            // Idling runs any posted work, so the picker has been started before the queue is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The failure message names the row by its accept type and capture flag.
            assertEquals(input[0] + " " + input[1], input[2], picker.getAction());
            assertEquals(input[3], picker.getType());
            Uri chosen = (Uri) input[4];
            if (chosen == null) shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
            else shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
            // Polls because the answer may reach the callback after receiveResult returns; it ends
            // as soon as the marker array is replaced.
            waitFor("input answered", () -> handedBack[0] == null || handedBack[0].length != 1 || handedBack[0][0] != Uri.EMPTY);
            assertArrayEquals(chosen == null ? null : new Uri[]{chosen}, handedBack[0]);
        }
    }

    private static WebChromeClient.FileChooserParams chooser(String acceptType, boolean capture) {
        // Single-file open mode with one accept type and the given capture flag; createIntent
        // returns null, so the picker intents asserted above come from the activity itself.
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{acceptType};
            }

            @Override
            public boolean isCaptureEnabled() {
                return capture;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    @Test
    public void mineShowsTheUserOpensItsRowsAndLogsOut() throws Exception {
        UserInfo user = StubPlatform.logIn(stub, "13800000204", "abc123");
        PhonePreferencesHelper.setShowEnableCallPermission(false);
        MainActivity main = startMain();
        main.findViewById(R.id.main_bottom_nav_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read only after switching to Mine and idling, once the tab's views have been filled in
        // for the logged-in user.
        assertEquals("住户0204", ((TextView) main.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("ID：" + user.getUserId(), ((TextView) main.findViewById(R.id.tvUserId)).getText().toString());

        forgetStartedActivities();
        // Each Mine row's id paired with the activity its click must start; the queue was drained
        // just before, so each click is checked against exactly the intent it produced.
        Object[][] rows = {
                {R.id.layoutCallPermission, CallPermissionOtherActivity.class},
                {R.id.layoutCallSettings, CallSettingsActivity.class},
                {R.id.layoutAccountSettings, AccountSettingsActivity.class},
                {R.id.layoutFeedback, FeedbackActivity.class},
                {R.id.layoutAboutUs, AboutUsActivity.class}};
        for (Object[] row : rows) {
            main.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), classOf(nextStartedActivity()));
        }

        main.findViewById(R.id.btnLogout).performClick();
        // Logout asks for confirmation first; nothing is ended until the positive button is
        // clicked.
        assertEquals("您确定要退出登录吗？", dialogMessage());
        confirmLatestDialog();
        // Both sides have to end: the stub no longer holds the user's token, and AppManager no
        // longer reports a login.
        waitFor("logged out", () -> !stub.tokens.containsKey(user.getToken()) && !AppManager.isLoggedIn());
        assertFalse(AppPreferencesHelper.getUserInfo().isLoggedIn());
        // Each poll consumes one started intent, so intents for other screens are passed over
        // until LoginActivity's appears; this overload of waitFor takes an extra argument of 15.
        waitFor("login screen", 15, () -> LoginActivity.class.getName().equals(classOf(nextStartedActivity())));
    }
}
