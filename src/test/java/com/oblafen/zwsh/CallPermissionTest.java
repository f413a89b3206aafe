/*
 * Tests the call-permission guide screens: which guide
 * MainActivity.startCallPermissionSettingsActivity picks for a phone, how each guide's rows
 * reflect system and vendor permission state, and which settings screens the row buttons open.
 * Each test sets simulated state through Robolectric shadows (notification, overlay and
 * battery-optimisation switches, system properties, app ops, a content provider) before starting a
 * screen, then reads the rows' labels. Labels filled in later are awaited with
 * StubPlatform.waitFor. Every screen built through start() is recorded in screens and closed after
 * the test.
 */
package com.oblafen.zwsh;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.oblafen.zwsh.activity.MainActivity;
import com.oblafen.zwsh.callpermission.CallPermissionHuaweiActivity;
import com.oblafen.zwsh.callpermission.CallPermissionMeizuActivity;
import com.oblafen.zwsh.callpermission.CallPermissionOppoActivity;
import com.oblafen.zwsh.callpermission.CallPermissionOtherActivity;
import com.oblafen.zwsh.callpermission.CallPermissionVivoActivity;
import com.oblafen.zwsh.callpermission.CallPermissionXiaomiActivity;
import com.oblafen.zwsh.callpermission.HuaweiRunningbackHelpActivity;
import com.oblafen.zwsh.callpermission.HuaweiStartupHelpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static com.oblafen.zwsh.StubPlatform.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call permission guides: which guide a phone gets, the rows' state and the settings they open.
 */
@RunWith(RobolectricTestRunner.class)
public class CallPermissionTest {
    /**
     * Label of a row whose setting is already on; OFF is the label of a row that still needs
     * setting. The tests compare button text against these two values.
     */
    private static final String ON = "已开启";
    private static final String OFF = "去设置";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every screen started through start() in the current test; closeScreens closes
     * them all afterwards.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
    }

    /**
     * setup() takes the activity through resume before it is returned and recorded for closing.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        return screen;
    }


    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the row's button and returns the screen it opened.
     */
    private static Intent tap(Activity activity, int id) {
        // The click runs synchronously, so any intent it starts is already queued when the next
        // line reads it.
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the queue, so each tap sees only what its
        // own click started, or null if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sets the three system states the guides read: whether notifications are enabled, whether the
     * app may draw overlays, and whether this package is exempt from battery optimisation.
     */
    private void setSettings(boolean notifications, boolean overlay, boolean battery) {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(notifications);
        ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), battery);
    }

    @Test
    public void eachBrandOpensItsOwnGuide() {
        // Build.DISPLAY is changed below through reflection, which lasts beyond this test, so the
        // original is kept here for the finally block.
        String display = Build.DISPLAY;
        Activity from = start(Activity.class).get();
        try {
            // An emui version property set is expected to route to CallPermissionHuaweiActivity;
            // getNextStartedActivity then clears the queue for the next case.
            ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.1.0");
            MainActivity.startCallPermissionSettingsActivity(from);
            assertEquals(CallPermissionHuaweiActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
            // Each property is set back to empty before the next case, so only the property under
            // test is set.
            ShadowSystemProperties.override("ro.build.version.emui", "");
            ShadowSystemProperties.override("ro.miui.ui.version.name", "V125");
            MainActivity.startCallPermissionSettingsActivity(from);
            assertEquals(CallPermissionXiaomiActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
            ShadowSystemProperties.override("ro.miui.ui.version.name", "");
            // With both ROM properties empty, the manufacturer string alone is expected to choose
            // the guide.
            ShadowBuild.setManufacturer("OPPO");
            MainActivity.startCallPermissionSettingsActivity(from);
            assertEquals(CallPermissionOppoActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
            ShadowBuild.setManufacturer("vivo");
            MainActivity.startCallPermissionSettingsActivity(from);
            assertEquals(CallPermissionVivoActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
            ShadowBuild.setManufacturer("Meizu");
            // DISPLAY is a static final field, with no shadow setter, so it is written by
            // reflection; this case sets both the manufacturer and a display string.
            ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "Flyme 9.2.3.1A");
            MainActivity.startCallPermissionSettingsActivity(from);
            assertEquals(CallPermissionMeizuActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
            // A manufacturer none of the cases above use, with the original display restored, is
            // expected to reach CallPermissionOtherActivity.
            ShadowBuild.setManufacturer("Google");
            ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
            MainActivity.startCallPermissionSettingsActivity(from);
            assertEquals(CallPermissionOtherActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restores the field even when an assertion fails, so the changed value does not
            // remain for code that runs afterwards.
            ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        }
    }

    @Test
    public void rowsShowTheSettingsStateAgainOnResumeAndOpenTheirSettings() throws Exception {
        // Notifications off, overlay allowed and battery exemption granted, so the first check
        // should show OFF, ON and ON.
        setSettings(false, true, true);
        ActivityController<CallPermissionHuaweiActivity> controller = start(CallPermissionHuaweiActivity.class);
        CallPermissionHuaweiActivity guide = controller.get();
        // The rows are filled after the screen starts, not during setup; the test waits for the
        // battery row only, then reads the other rows directly.
        waitFor("first check", () -> ON.equals(text(guide, R.id.btnBattery)));
        assertEquals(OFF, text(guide, R.id.btnNotify));
        // The selected state follows the label: unselected with OFF, selected with ON.
        assertFalse(guide.findViewById(R.id.btnNotify).isSelected());
        assertEquals(ON, text(guide, R.id.btnBackgroundPopup));
        assertTrue(guide.findViewById(R.id.btnBackgroundPopup).isSelected());

        // back from the system settings with notifications on and the overlay permission withdrawn
        setSettings(true, false, true);
        // Pausing and resuming stands for a return from system settings; the guide is expected to
        // check again on resume and show the new values.
        controller.pause().resume();
        waitFor("second check", () -> ON.equals(text(guide, R.id.btnNotify)) && OFF.equals(text(guide, R.id.btnBackgroundPopup)));
        assertEquals(ON, text(guide, R.id.btnBattery));

        String packageUri = "package:" + app.getPackageName();
        Intent notify = tap(guide, R.id.btnNotify);
        // The notification settings intent carries the package as an extra, while the overlay and
        // battery intents carry it as a package: data URI.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notify.getAction());
        assertEquals(app.getPackageName(), notify.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        Intent overlay = tap(guide, R.id.btnBackgroundPopup);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(packageUri, overlay.getDataString());
        Intent battery = tap(guide, R.id.btnBattery);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals(packageUri, battery.getDataString());
        // This row opens a help screen inside the app, whereas the high-power row opens a
        // component of the system manager package.
        assertEquals(HuaweiRunningbackHelpActivity.class.getName(), tap(guide, R.id.btnRunningBackground).getComponent().getClassName());
        assertEquals(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.DetailOfSoftConsumptionActivity"),
                tap(guide, R.id.btnHighPowerReminder).getComponent());
    }

    @Test
    public void huaweiHelpScreensOpenThePageThePhoneHasOrAppDetailsAndClose() {
        // only the older EMUI startup page is installed, and the app details page
        shadowOf(app).checkActivities(true);
        ComponentName olderStartup = new ComponentName("com.huawei.systemmanager",
                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(olderStartup);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.AppDetails");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter details = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("package");
        // The filter lets an ACTION_APPLICATION_DETAILS_SETTINGS intent with a package: URI
        // resolve to the settings component.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, details);

        HuaweiRunningbackHelpActivity runningHelp = start(HuaweiRunningbackHelpActivity.class).get();
        // The startup button is expected to open the one startup page that is registered, and the
        // help screen to finish itself.
        assertEquals(olderStartup, tap(runningHelp, R.id.btnStartupManager).getComponent());
        assertTrue(runningHelp.isFinishing());
        // A fresh instance is needed because the first one has finished.
        runningHelp = start(HuaweiRunningbackHelpActivity.class).get();
        // No component is registered for this button's own page, so the screen is expected to open
        // the app-details intent for this package.
        Intent consumption = tap(runningHelp, R.id.btnPowerDetailsStartup);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, consumption.getAction());
        assertEquals("package:" + app.getPackageName(), consumption.getDataString());
        assertTrue(runningHelp.isFinishing());

        HuaweiStartupHelpActivity startupHelp = start(HuaweiStartupHelpActivity.class).get();
        assertEquals(olderStartup, tap(startupHelp, R.id.btnStartupManager).getComponent());
        assertTrue(startupHelp.isFinishing());
        startupHelp = start(HuaweiStartupHelpActivity.class).get();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, tap(startupHelp, R.id.btnPowerDetailsStartup).getAction());
        assertTrue(startupHelp.isFinishing());
    }

    /**
     * Stand-in for vivo's permission manager store: start_bg_activity allowed (0), locked screen not (1).
     */
    public static class VivoPermissionProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only a selection of exactly "pkgname = ?" with this app's package gets a row; any
            // other query returns an empty cursor with the two columns. The state is 0 for a path
            // ending in /start_bg_activity and 1 for any other path; for example,
            // .../start_bg_activity gives 0 and .../lock_screen gives 1.
            MatrixCursor cursor = new MatrixCursor(new String[]{"pkgname", "currentstate"});
            if ("pkgname = ?".equals(selection) && getContext().getPackageName().equals(selectionArgs[0])) {
                cursor.addRow(new Object[]{selectionArgs[0], uri.getPath().endsWith("/start_bg_activity") ? 0 : 1});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The write methods do nothing; the guide is only expected to query.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void xiaomiAndVivoRowsReadTheVendorsPermissionState() throws Exception {
        setSettings(true, true, true);
        String pkg = app.getPackageName();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Modes are set for this process's uid and package. The locked-screen op is set to
        // IGNORED, so its row should show OFF while the other two show ON.
        shadowOf(appOps).setMode(10021, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);   // background popup
        shadowOf(appOps).setMode(10020, Process.myUid(), pkg, AppOpsManager.MODE_IGNORED);   // locked screen
        shadowOf(appOps).setMode(10008, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);   // startup
        CallPermissionXiaomiActivity xiaomi = start(CallPermissionXiaomiActivity.class).get();
        // The rows fill after the screen starts, so the test waits on the battery row before
        // reading the rest.
        waitFor("xiaomi check", () -> ON.equals(text(xiaomi, R.id.btnBattery)));
        assertEquals(ON, text(xiaomi, R.id.btnBackgroundPopup));
        assertEquals(OFF, text(xiaomi, R.id.btnLockedShow));
        assertEquals(ON, text(xiaomi, R.id.btnStartup));
        // The locked-screen row opens the permission editor by action, passing the package in the
        // extra_pkgname extra.
        Intent editor = tap(xiaomi, R.id.btnLockedShow);
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.getAction());
        assertEquals(pkg, editor.getStringExtra("extra_pkgname"));
        assertEquals(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                tap(xiaomi, R.id.btnStartup).getComponent());

        // Registers the provider under this authority before the guide starts, so the guide's
        // queries read 0 for the background-popup path and 1 for others.
        Robolectric.buildContentProvider(VivoPermissionProvider.class).create("com.vivo.permissionmanager.provider.permission");
        CallPermissionVivoActivity vivo = start(CallPermissionVivoActivity.class).get();
        waitFor("vivo check", () -> ON.equals(text(vivo, R.id.btnBattery)));
        assertEquals(ON, text(vivo, R.id.btnBackgroundPopup));
        // The provider's state of 1 for the locked-screen path is expected to show OFF.
        assertEquals(OFF, text(vivo, R.id.btnLockedShow));
        Intent manager = tap(vivo, R.id.btnLockedShow);
        assertEquals(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"),
                manager.getComponent());
        // This guide passes the package in a packagename extra to an explicit component, not
        // through an action.
        assertEquals(pkg, manager.getStringExtra("packagename"));
    }
}
