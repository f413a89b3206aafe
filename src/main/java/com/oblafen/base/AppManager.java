/*
 * Holds app-wide state and actions. It keeps a cached user record and a cached push-token record,
 * each loaded lazily from preferences and guarded by its own lock, and it tracks whether
 * activities exist or are started. Lifecycle changes and requests such as socket start/stop, push
 * unregistering and opening screens are forwarded to one GlobalListener. It also finishes
 * activities, restarts or kills the process, and wipes data on logout, account cancellation or
 * platform switch. initialize must run first: until then the listener is null, so every forwarding
 * call is silently dropped.
 */
package com.oblafen.base;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.GeolocationPermissions;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebIconDatabase;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebViewDatabase;
import com.oblafen.base.database.opt.AppDatabaseOpt;
import com.oblafen.base.listener.GlobalListener;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.log.WebViewLogger;
import com.oblafen.base.preferences.AppPreferencesHelper;
import com.oblafen.base.preferences.PhonePreferencesHelper;
import com.oblafen.base.preferences.PushTokenInfo;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.receivers.FinishReceiver;
import com.oblafen.base.type.VersionType;
import com.oblafen.base.utils.DateUtils;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.utils.Utils;

/**
 * @Description: 全局数据
 */
public class AppManager {
    private static final String TAG = AppManager.class.getSimpleName();
    /**
     * Set only by initialize; each forwarding method checks it for null, so calls made earlier do
     * nothing.
     */
    private static GlobalListener mGlobalListener;
    /**
     * Read from preferences once and then never reset here, so a version type saved later is not
     * seen by getVersionType.
     */
    private static VersionType mVersionType;

    /**
     * Volatile so the unlocked first check in getUserInfo sees a fully published object;
     * USER_INFO_LOCK also orders every writer against the lazy load.
     */
    private static volatile UserInfo userInfo;
    private static final Object USER_INFO_LOCK = new Object();
    private static volatile PushTokenInfo pushTokenInfo;
    private static final Object PUSH_TOKEN_LOCK = new Object();
    /**
     * Forwards its four aggregate transitions to the listener, and is also queried for state and
     * used to finish all activities.
     */
    private static final ActivityLifecycle ACTIVITY_LIFECYCLE = new ActivityLifecycle() {
        @Override
        public void onHasActivityCreated() { // 至少有一个Activity处于创建状态
            if (AppManager.mGlobalListener != null) {
                AppManager.mGlobalListener.onHasActivityCreated();
            }
        }

        @Override
        public void onAllActivityDestroyed() { // 所有的Activity处于销毁状态
            if (AppManager.mGlobalListener != null) {
                AppManager.mGlobalListener.onAllActivityDestroyed();
            }
        }

        @Override
        public void onHasActivityStarted() { // 至少有一个Activity处于启动状态
            if (AppManager.mGlobalListener != null) {
                AppManager.mGlobalListener.onHasActivityStarted();
            }
        }

        @Override
        public void onAllActivityStopped() { // 所有的Activity处于停止状态
            if (AppManager.mGlobalListener != null) {
                AppManager.mGlobalListener.onAllActivityStopped();
            }
        }
    };

    /**
     * 功能介绍：初始化
     *
     * @param application    Application
     * @param globalListener OnGlobalListener
     */
    public static void initialize(Application application, GlobalListener globalListener) {
        // The listener is stored before the callbacks are registered, so the first lifecycle event
        // already has somewhere to go.
        mGlobalListener = globalListener;
        // Flips Memory's flag from its default true to false; nothing in this class sets it back.
        AppManager.Memory.initializateUnrecycled();
        application.registerActivityLifecycleCallbacks(ACTIVITY_LIFECYCLE);
        // These calls fill the caches; each getter already assigns the field itself, so the
        // assignment stores the same reference again.
        userInfo = getUserInfo();
        pushTokenInfo = getPushTokenInfo();
    }

    public static VersionType getVersionType() {
        if (mVersionType == null) {
            mVersionType = AppPreferencesHelper.getVersionType();
        }
        return mVersionType;
    }

    public static boolean isActivityCreated() {
        return ACTIVITY_LIFECYCLE.isActivityCreated();
    }

    public static boolean isRunningInForeground() {
        return ACTIVITY_LIFECYCLE.isRunningInForeground();
    }

    public static UserInfo getUserInfo() {
        // The unlocked check avoids locking on every read; the second check inside the lock stops
        // two threads both loading. A missing stored record becomes an empty UserInfo, so this
        // never returns null.
        if (userInfo == null) {
            synchronized (USER_INFO_LOCK) {
                if (AppManager.userInfo == null) {
                    UserInfo info = AppPreferencesHelper.getUserInfo();
                    AppManager.userInfo = info == null ? new UserInfo() : info;
                }
            }
        }
        return userInfo;
    }

    public static boolean isLoggedIn() {
        // Relies on getUserInfo never returning null.
        return getUserInfo().isLoggedIn();
    }

    public static PushTokenInfo getPushTokenInfo() {
        if (pushTokenInfo == null) {
            synchronized (PUSH_TOKEN_LOCK) {
                if (AppManager.pushTokenInfo == null) {
                    PushTokenInfo info = AppPreferencesHelper.getPushTokenInfo();
                    AppManager.pushTokenInfo = info == null ? new PushTokenInfo() : info;
                }
            }
        }
        return pushTokenInfo;
    }

    /**
     * 功能介绍：结束单前页面之前其它的页面
     *
     * @param activity Activity
     */
    public static void finishOtherActivity(Activity activity) {
        // Ending the other pages is done through a broadcast that carries this activity's class
        // name and hashCode along with it.
        FinishReceiver.sendFinishBroadcast(activity, activity.getClass().getName(), activity.hashCode());
    }

    /**
     * 功能介绍：结束所有页面
     */
    public static void finishAllActivity() {
        ACTIVITY_LIFECYCLE.finishAllActivity();
    }

    /**
     * 功能介绍：重启应用程序
     */
    public static void restart() {
        try {
            Context context = Utils.getApplicationContext();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The alarm fires the launcher intent 2000 ms after now on the wall clock (RTC). Any
            // failure here is only printed, and exitApp below still runs, so the app then exits
            // without coming back.
            PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, restartIntent); // 2秒钟后重启应用
        } catch (Exception e) {
            e.printStackTrace();
        }
        exitApp();
    }

    /**
     * 功能介绍：退出应用程序
     */
    public static void exitApp() {
        // Activities are finished before the process is killed; killProcess ends this process at
        // once, so nothing after it runs.
        finishAllActivity();
        Process.killProcess(Process.myPid());
    }

    public static void killProcess() {
        // Unlike exitApp, kills the process without finishing activities first.
        Process.killProcess(Process.myPid());
    }

    public static void resetUserInfoByLogin(UserInfo newUserInfo) {
        // Replaces both the cache and the stored copy under the lock. If null is passed, the cache
        // is cleared and the next getUserInfo reloads from preferences.
        synchronized (USER_INFO_LOCK) {
            userInfo = newUserInfo;
            AppPreferencesHelper.saveUserInfo(newUserInfo);
        }
    }

    /**
     * Builds a fresh record, so no earlier upload status carries over. The brand token counts as
     * registered only when non-empty, while the TPNS side is always marked successful. Example:
     * brandToken "" gives brand "注册失败" and TPNS "注册成功", both with the same timestamp.
     */
    public static void resetPushTokenInfoByPushRegisterSuccess(String type, String brandToken, String tpnsToken) {
        synchronized (PUSH_TOKEN_LOCK) {
            PushTokenInfo pushTokenInfo = new PushTokenInfo();
            String registerTime = DateUtils.getCurrentDateSimpleFormat();
            boolean isBrandTokenEffective = !TextUtils.isEmpty(brandToken);

            pushTokenInfo.setBrandType(type);
            pushTokenInfo.setBrandToken(brandToken);
            pushTokenInfo.setBrandRegisterSucceed(isBrandTokenEffective);
            pushTokenInfo.setBrandRegisterTime(registerTime);
            pushTokenInfo.setBrandRegisterResult(isBrandTokenEffective ? "注册成功" : "注册失败");
            pushTokenInfo.setBrandUploadTime("");
            pushTokenInfo.setBrandUploadResult("");

            pushTokenInfo.setTpnsToken(tpnsToken);
            pushTokenInfo.setTpnsRegisterSucceed(true);
            pushTokenInfo.setTpnsRegisterTime(registerTime);
            pushTokenInfo.setTpnsRegisterResult("注册成功");
            pushTokenInfo.setTpnsUploadTime("");
            pushTokenInfo.setTpnsUploadResult("");

            AppManager.pushTokenInfo = pushTokenInfo;
            AppPreferencesHelper.savePushToken(AppManager.pushTokenInfo);
        }
    }

    /**
     * Builds a failure record in which the brand side is blanked. Example: failedCode "-502" and
     * message "timeout" give the TPNS result "注册失败（errorcode:-502）:timeout".
     */
    public static void resetPushTokenInfoByPushRegisterFailed(String failedCode, String message) {
        synchronized (PUSH_TOKEN_LOCK) {
            PushTokenInfo pushTokenInfo = new PushTokenInfo();
            String registerTime = DateUtils.getCurrentDateSimpleFormat();

            pushTokenInfo.setTpnsRegisterSucceed(false);
            pushTokenInfo.setTpnsRegisterTime(registerTime);
            pushTokenInfo.setTpnsRegisterResult("注册失败（errorcode:" + failedCode + "）:" + message);
            pushTokenInfo.setTpnsUploadTime("");
            pushTokenInfo.setTpnsUploadResult("");

            pushTokenInfo.setBrandType("");
            pushTokenInfo.setBrandToken("");
            pushTokenInfo.setBrandRegisterSucceed(false);
            pushTokenInfo.setBrandRegisterTime(registerTime);
            pushTokenInfo.setBrandRegisterResult("注册失败");
            pushTokenInfo.setBrandUploadTime("");
            pushTokenInfo.setBrandUploadResult("");

            AppManager.pushTokenInfo = pushTokenInfo;
            AppPreferencesHelper.savePushToken(AppManager.pushTokenInfo);
        }
    }

    /**
     * Only a side whose token equals the stored token is updated, so a result for a token that has
     * since been replaced is ignored. TextUtils.equals treats two nulls as equal. When both sides
     * match, the record is saved twice.
     */
    public static void resetPushTokenInfoByUploadResult(boolean isSucceed, String brandToken, String tpnsToken, String failedInfo) {
        synchronized (PUSH_TOKEN_LOCK) {
            // getPushTokenInfo may take PUSH_TOKEN_LOCK again; Java monitors are reentrant, so
            // this does not block. The cached object is changed in place, so the reassignments
            // below store the same reference.
            PushTokenInfo pushTokenInfo = getPushTokenInfo();

            if (TextUtils.equals(brandToken, pushTokenInfo.getBrandToken())) {
                pushTokenInfo.setBrandUploadSucceed(isSucceed);
                pushTokenInfo.setBrandUploadTime(DateUtils.getCurrentDateSimpleFormat());
                if (isSucceed) {
                    pushTokenInfo.setBrandUploadResult("上传成功");
                } else {
                    pushTokenInfo.setBrandUploadResult("上传失败:" + failedInfo);
                }

                AppManager.pushTokenInfo = pushTokenInfo;
                AppPreferencesHelper.savePushToken(AppManager.pushTokenInfo);
            }

            if (TextUtils.equals(tpnsToken, pushTokenInfo.getTpnsToken())) {
                pushTokenInfo.setTpnsUploadSucceed(isSucceed);
                pushTokenInfo.setTpnsUploadTime(DateUtils.getCurrentDateSimpleFormat());
                if (isSucceed) {
                    pushTokenInfo.setTpnsUploadResult("上传成功");
                } else {
                    pushTokenInfo.setTpnsUploadResult("上传失败:" + failedInfo);
                }

                AppManager.pushTokenInfo = pushTokenInfo;
                AppPreferencesHelper.savePushToken(AppManager.pushTokenInfo);
            }
        }
    }

    public static void resetUserInfoByChangePhone(String newPhone) {
        synchronized (USER_INFO_LOCK) {
            // Changes the cached object in place; account and phone both become the new number.
            UserInfo newUserInfo = getUserInfo();
            newUserInfo.setAccount(newPhone);
            newUserInfo.setPhone(newPhone);
            userInfo = newUserInfo;
            AppPreferencesHelper.saveUserInfo(userInfo);
        }
    }

    public static void startMainActivity(Context context, Bundle bundle) {
        if (mGlobalListener != null) {
            mGlobalListener.startMainActivity(context, bundle);
        }
    }

    public static void startLoginActivity(Context context, Bundle bundle) {
        if (mGlobalListener != null) {
            mGlobalListener.startLoginActivity(context, bundle);
        }
    }

    public static void unregisterPush() {
        if (mGlobalListener != null) {
            mGlobalListener.unregisterPush();
        }
    }

    public static void authorizationExpiredLogout(Context context) {
        ToastUtils.show("授权信息已失效，请重新登录");
        // Same path as robbedLogout: a toast, then logout with a null bundle for the login screen.
        logout("授权信息已失效", context, null);
    }

    public static void robbedLogout(Context context) {
        ToastUtils.show("当前帐号已在其它终端上登录");
        logout("已在其它终端上登录", context, null);
    }

    /**
     * 功能介绍：用户登出
     */
    public static void logout(String message, Context context, Bundle bundle) {
        // Data is wiped before the login screen is opened.
        logoutClearData(message, context);
        startLoginActivity(context, bundle);
    }

    /**
     * The socket is stopped and push unregistered before any state is reset. Of the previous user,
     * only account, password and phone are kept; the new objects are then cached, persisted, and
     * followed by clearing web data and notifications.
     */
    public static void logoutClearData(String message, Context context) {
        LogHelper.e(LogType.Login, TAG, "登出时清除数据：" + message);
        AppManager.stopSocket(TAG);
        AppManager.unregisterPush();

        UserInfo userInfo = new UserInfo();
        synchronized (USER_INFO_LOCK) {
            UserInfo tempUserInfo = getUserInfo();
            if (tempUserInfo != null) {
                userInfo.setAccount(tempUserInfo.getAccount());
                userInfo.setPassword(tempUserInfo.getPassword());
                userInfo.setPhone(tempUserInfo.getPhone());
            }
            AppManager.userInfo = userInfo;
        }

        PushTokenInfo pushTokenInfo = new PushTokenInfo();
        synchronized (PUSH_TOKEN_LOCK) {
            AppManager.pushTokenInfo = pushTokenInfo;
        }
        // Preferences get the very objects now cached, so memory and storage agree.
        AppPreferencesHelper.resetByLogout(userInfo, pushTokenInfo);
        PhonePreferencesHelper.resetByLogout();
        removeWebViewAllData(context);
        MyNotifyManager.cancelAll(); // 取消所有通知
    }

    /**
     * Differs from logoutClearData: no credentials are kept, phone preferences are cleared fully,
     * the database is cleared, and no login screen is opened.
     */
    public static void logoffClearData(Context context) {
        LogHelper.e(LogType.Login, TAG, "申请注销时清除数据");
        AppManager.stopSocket(TAG);
        AppManager.unregisterPush();

        UserInfo userInfo = new UserInfo();
        synchronized (USER_INFO_LOCK) {
            AppManager.userInfo = userInfo;
        }

        PushTokenInfo pushTokenInfo = new PushTokenInfo();
        synchronized (PUSH_TOKEN_LOCK) {
            AppManager.pushTokenInfo = pushTokenInfo;
        }

        AppPreferencesHelper.resetByLogoff(userInfo, pushTokenInfo);
        PhonePreferencesHelper.clearPreference();
        removeWebViewAllData(context);
        AppDatabaseOpt.clearData();
        MyNotifyManager.cancelAll(); // 取消所有通知
    }

    /**
     * Keeps account, password and phone like logoutClearData, but also clears the database like
     * logoffClearData.
     */
    public static void switchVersionClearData(Context context) {
        LogHelper.e(LogType.Login, TAG, "切换连接平台时清除数据");
        AppManager.stopSocket(TAG);
        AppManager.unregisterPush();

        UserInfo userInfo = new UserInfo();
        synchronized (USER_INFO_LOCK) {
            UserInfo tempUserInfo = getUserInfo();
            if (tempUserInfo != null) {
                userInfo.setAccount(tempUserInfo.getAccount());
                userInfo.setPassword(tempUserInfo.getPassword());
                userInfo.setPhone(tempUserInfo.getPhone());
            }
            AppManager.userInfo = userInfo;
        }

        PushTokenInfo pushTokenInfo = new PushTokenInfo();
        synchronized (PUSH_TOKEN_LOCK) {
            AppManager.pushTokenInfo = pushTokenInfo;
        }

        AppPreferencesHelper.resetBySwitchVersion(userInfo, pushTokenInfo);
        PhonePreferencesHelper.resetBySwitchVersion();
        removeWebViewAllData(context);
        AppDatabaseOpt.clearData();
        MyNotifyManager.cancelAll(); // 取消所有通知
    }

    public static void removeWebViewAllData(Context context) {
        // Every step sits in one try, so an exception in any step skips all the steps after it.
        // The cookie removals report their result through callbacks that are only logged.
        try {
            // 移除webview cookies
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            // Cookies stay enabled after they are removed.
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookies(new ValueCallback<Boolean>() {
                public void onReceiveValue(Boolean value) {
                    WebViewLogger.w(TAG, "removeSessionCookies:" + value);
                }
            });
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                public void onReceiveValue(Boolean value) {
                    WebViewLogger.w(TAG, "removeAllCookies:" + value);
                }
            });
            CookieSyncManager.getInstance().sync();

            // 删除所有的缓存数据
            WebStorage.getInstance().deleteAllData();

            // 删除清空者用户名和密码的保存
            WebViewDatabase.getInstance(context).clearUsernamePassword();
            WebViewDatabase.getInstance(context).clearHttpAuthUsernamePassword();
            WebViewDatabase.getInstance(context).clearFormData();

            // Clears stored site icons.
            WebIconDatabase.getInstance().removeAllIcons();

            // 删除授权的地理位置
            GeolocationPermissions.getInstance().clearAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void timerClearCallNotification(String callBaseInfoId, String notificationNumberString) {
        // Empty input returns at once. Non-numeric input is logged and dropped. Example: "12" is
        // forwarded as 12.
        if (TextUtils.isEmpty(notificationNumberString)) {
            return;
        }

        int notificationNumber;
        try {
            notificationNumber = Integer.parseInt(notificationNumberString);
        } catch (Exception e) {
            LogHelper.i(LogType.Call, TAG, "clear notification nofity number format exception:" + e.getMessage());
            return;
        }

        if (AppManager.mGlobalListener != null) {
            AppManager.mGlobalListener.onTimerClearCallNotification(callBaseInfoId, notificationNumber);
        }
    }

    public static void startSocket(String sslAddress, String accountId, String token) {
        if (AppManager.mGlobalListener != null) {
            AppManager.mGlobalListener.startSocket(sslAddress, accountId, token);
        }
    }

    public static void stopSocket(String tag) {
        if (AppManager.mGlobalListener != null) {
            AppManager.mGlobalListener.stopSocket(tag);
        }
    }

    /**
     * App内存管理
     */
    public static class Memory {
        /**
         * Static, so it is true again in every new process until initializateUnrecycled runs.
         */
        private static boolean isRecycled = true;

        public static boolean isRecycled() {
            return isRecycled;
        }

        public static void initializateUnrecycled() {
            isRecycled = false;
        }
    }
}
