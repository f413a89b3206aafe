/*
 * An abstract Application that is also the GlobalListener handed to AppManager, so a subclass
 * supplies the listener's behaviour. onCreate installs the crash handler, attaches the context and
 * works out whether this is the main process. Only the main process goes on to set up networking,
 * AppManager, notifications, the database, the downloader, QbSdk and Bugly. The font scale is also
 * pinned to the default through getResources.
 */
package com.oblafen.base;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;
import com.oblafen.base.database.DatabaseManager;
import com.oblafen.base.listener.GlobalListener;
import com.oblafen.base.network.NetworkReceiver;
import com.oblafen.base.qbsdk.QbSdkManager;
import com.oblafen.base.utils.DeviceHelper;
import com.oblafen.base.utils.Utils;
import com.oblafen.base.utils.VersionUtil;

import java.util.List;
import java.util.Map;

public abstract class BaseApplication extends Application implements GlobalListener {
    private final String TAG = BaseApplication.class.getSimpleName();
    /**
     * Stays false unless initializeMainProcessValue finds a match, so secondary processes skip all
     * main-process setup.
     */
    private boolean isMainProcess = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, since MultiDex needs a base context, and before
        // onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Runs before everything else, ahead of super.onCreate.
        CrashHandler.initialize(getApplicationContext());

        // Attached early because later code, such as AppManager.restart, fetches the context
        // through Utils.
        Utils.attachApplicationContext(getApplicationContext());
        initializeMainProcessValue();
        super.onCreate();

        if (isMainProcess()) {
            NetworkReceiver.initialize(getApplicationContext());
            // This object is both the Application and the listener.
            AppManager.initialize(this, this);
            MyNotifyManager.initializate(getApplicationContext());
            DatabaseManager.initializate(getApplicationContext());
            Downloader.initialize(this);
            QbSdkManager.initializate();
            initializeBugly(getApplicationContext());
        }
    }

    public boolean isMainProcess() {
        return isMainProcess;
    }

    /**
     * True only when an entry has this process's pid and the process name declared for the
     * application.
     */
    private void initializeMainProcessValue() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();
        String mainProcessName = getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfo) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                isMainProcess = true;
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here applies the reset before super handles the change.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Example: a system font scale of 1.3 makes this replace the whole configuration with
        // defaults, which gives scale 1.0, so text ignores the system font size.
        if (resources.getConfiguration().fontScale != 1){
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    private void initializeBugly(Context context) {
        CrashReport.setIsDevelopmentDevice(context, false);
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        strategy.setAppChannel("ZWSH");  //设置渠道
        strategy.setAppVersion(VersionUtil.getAppVersionName());      //App的版本号
        // Reports are sent 5000 ms after start-up.
        strategy.setAppReportDelay(5000);
        String packageName = getPackageName();
        String processName = Utils.getCurProcessName();
        strategy.setAppPackageName(packageName);
        // Uploads only when the process name is unknown or equals the package name.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            // Attaches the device-info map to each crash report.
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType,
                                                                       String errorMessage, String errorStack) {
                return DeviceHelper.getDeviceInfos();
            }
        });
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
    }
}
