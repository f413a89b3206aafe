/*
 * Shows whether the app has background pop-up, notification access, lock-screen display, overlay
 * drawing, autostart and battery-optimization exemption, and lets each row open the settings page
 * where that setting is changed. initView binds the rows, and initData attaches click handlers;
 * one of them launches a vendor power-manager screen directly by component name. Each onResume
 * rebuilds one RxJava chain that alternates a background-thread check with a main-thread row
 * update. Three of the checks read vendor app-op codes through a reflective AppOpsManager call.
 * The chain is kept in refreshDisposable, so a later resume or onDestroy cancels an unfinished
 * run.
 */
package com.oblafen.zwsh.callpermission;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.system.PermissionsUtils;
import com.oblafen.base.system.SystemActivity;
import com.oblafen.base.system.XiaomiSystemActivity;
import com.oblafen.base.utils.Utils;
import com.oblafen.zwsh.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;

public class CallPermissionXiaomiActivity extends BaseActivity {
    /**
     * Read once when the activity object is constructed. A row shows this text when its check is
     * false and SETTINGS_ENABLED_TEXT when it is true.
     */
    private final String GO_TO_SETTINGS_TEXT = Utils.getString(R.string.go_to_settings);
    private final String SETTINGS_ENABLED_TEXT = "已开启";
    private TextView btnNotify;
    private TextView btnBattery;
    private TextView btnBackgroundPopup;
    private TextView btnLockedShow;
    private TextView btnOverlay;
    private TextView btnStartup;
    private TextView btnRunningBackground;
    /**
     * Holds the running status-refresh chain. It is replaced on every onResume and disposed in
     * onDestroy.
     */
    private Disposable refreshDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_permission_xiaomi);
        setToolbarView(findViewById(R.id.toolbarView));
        initView();
        // initData needs the fields that initView assigns, so this order must stay.
        initData();
    }

    private void initView() {
        btnNotify = findViewById(R.id.btnNotify);
        btnBackgroundPopup = findViewById(R.id.btnBackgroundPopup);
        btnLockedShow = findViewById(R.id.btnLockedShow);
        btnOverlay = findViewById(R.id.btnOverlay);
        btnStartup = findViewById(R.id.btnStartup);
        btnRunningBackground = findViewById(R.id.btnRunningBackground);
        btnBattery = findViewById(R.id.btnBattery);

    }

    private void initData() {
        btnNotify.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                MyNotifyManager.startNotifySettingActivity(CallPermissionXiaomiActivity.this);
            }
        });
        // The background pop-up and locked-screen rows open the same permission-management page.
        // The startup row opens a separate startup-management page.
        btnBackgroundPopup.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                XiaomiSystemActivity.startPermissionManagementActivity(CallPermissionXiaomiActivity.this);
            }
        });
        btnLockedShow.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                XiaomiSystemActivity.startPermissionManagementActivity(CallPermissionXiaomiActivity.this);
            }
        });
        btnOverlay.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                SystemActivity.startOverlayPermissionActivity(CallPermissionXiaomiActivity.this);
            }
        });
        btnStartup.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                XiaomiSystemActivity.startStartupManagementActivity(CallPermissionXiaomiActivity.this);
            }
        });
        btnRunningBackground.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                // Builds an explicit intent to a vendor power-manager activity and passes this
                // app's package name and its app_name label as extras. On a device without that
                // component, startActivity throws, the catch prints the trace, and the tap does
                // nothing visible.
                try {
                    Intent intent = new Intent();
                    // NEW_TASK lets the vendor screen open in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(new ComponentName("com.miui.powerkeeper",
                            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
                    intent.putExtra("package_name", getPackageName());
                    intent.putExtra("package_label", getResources().getString(R.string.app_name));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // ignoreBatteryOptimization is inherited. The row changes only when the next onResume
        // chain checks isIgnoringBatteryOptimizations again.
        btnBattery.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                ignoreBatteryOptimization();
            }
        });
    }

    // 页面一恢复就启动后台线程更新权限状态显示
    @Override
    protected void onResume() {
        super.onResume();
        // Cancels a chain still running from an earlier resume, so only one chain writes to the
        // rows.
        disposeRefreshDisposable();
        // The single item from just(0) is only a trigger, and each map swaps in a fresh check
        // result. The six checks run one after another on new threads, and each result is applied
        // on the main thread before the next check starts. The error consumer is empty, so an
        // exception stops the chain and the rows after it keep their earlier text. The
        // running-in-background row is never refreshed.
        refreshDisposable = Observable.just(0)
                .compose(bindToDestroy())
                .subscribeOn(Schedulers.newThread())
                .map(v -> canBackgroundPopup())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(canBackgroundPopup -> {
                    btnBackgroundPopup.setSelected(canBackgroundPopup);
                    btnBackgroundPopup.setText(canBackgroundPopup ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                })
                .observeOn(Schedulers.newThread())
                .map(v -> MyNotifyManager.checkIncomingCallNotificationsEnabled())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(enabled -> {
                    btnNotify.setSelected(enabled);
                    btnNotify.setText(enabled ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                })
                .observeOn(Schedulers.newThread())
                .map(v -> canLockedShow())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(canLockedShow -> {
                    btnLockedShow.setSelected(canLockedShow);
                    btnLockedShow.setText(canLockedShow ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                })
                .observeOn(Schedulers.newThread())
                .map(v -> PermissionsUtils.canDrawOverlays(getApplicationContext()))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(canDrawOverlays -> {
                    btnOverlay.setSelected(canDrawOverlays);
                    btnOverlay.setText(canDrawOverlays ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                })
                .observeOn(Schedulers.newThread())
                .map(v -> canStartup())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(canStartup -> {
                    btnStartup.setSelected(canStartup);
                    btnStartup.setText(canStartup ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                })
                .observeOn(Schedulers.newThread())
                .map(v -> isIgnoringBatteryOptimizations())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(isIgnoringBatteryOptimizations -> {
                    btnBattery.setSelected(isIgnoringBatteryOptimizations);
                    btnBattery.setText(isIgnoringBatteryOptimizations ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                }).subscribe(result -> {
                }, throwable -> {
                });
    }

    // 通过AppOps查询后台弹出界面(10021)（硬编码）
    private boolean canBackgroundPopup() {
        // Starts as false, so a missing method, a failed invoke, a null return or a mode other
        // than MODE_ALLOWED all report the permission as not granted.
        boolean result = false;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            // The overload of checkOpNoThrow that takes an int op is not part of the public SDK,
            // so it is looked up by reflection with the signature (int op, int uid, String
            // packageName).
            Method method = appOpsManager.getClass().getMethod(
                    "checkOpNoThrow", int.class, int.class, String.class);
            String packageName = getPackageName();
            // The op code is passed with this process's uid and package name, so the mode returned
            // applies to this app only.
            Object object = method.invoke(appOpsManager, 10021,
                    android.os.Process.myUid(), packageName);
            // Unboxes the result; a null return would throw here, and the catch turns that into
            // false. Only MODE_ALLOWED counts as granted, so MODE_IGNORED or MODE_ERRORED both
            // give false.
            if ((Integer) object == AppOpsManager.MODE_ALLOWED) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 查询锁屏显示(10020) (硬编码)
    private boolean canLockedShow() {
        // Same reflective app-op check as canBackgroundPopup with a different op code. It defaults
        // to false on any exception or on any mode other than MODE_ALLOWED.
        boolean result = false;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            Method method = appOpsManager.getClass().getMethod(
                    "checkOpNoThrow", int.class, int.class, String.class);
            String packageName = getPackageName();
            Object object = method.invoke(appOpsManager, 10020,
                    android.os.Process.myUid(), packageName);
            if ((Integer) object == AppOpsManager.MODE_ALLOWED) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    // 查询自启(10008)（硬编码）
    private boolean canStartup() {
        // Same reflective check again, for the op code that drives the startup row. Any failure or
        // any mode other than MODE_ALLOWED gives false.
        boolean result = false;
        try {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            Method method = appOpsManager.getClass().getMethod(
                    "checkOpNoThrow", int.class, int.class, String.class);
            String packageName = getPackageName();
            Object object = method.invoke(appOpsManager, 10008,
                    android.os.Process.myUid(), packageName);
            if ((Integer) object == AppOpsManager.MODE_ALLOWED) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Accepts a null field, its state before the first onResume, and does not dispose a chain that
     * has already finished.
     */
    private void disposeRefreshDisposable() {
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) refreshDisposable.dispose();
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy, so a queued main-thread update cannot reach the views
        // of a destroyed activity.
        disposeRefreshDisposable();
        super.onDestroy();
    }

}
