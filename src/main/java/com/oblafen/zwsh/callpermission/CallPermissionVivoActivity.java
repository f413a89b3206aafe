/*
 * Shows whether the app has notification access, background pop-up, lock-screen display, overlay
 * drawing and battery-optimization exemption, and lets each row open the settings page where that
 * setting is changed. onCreate runs initView and then initData, which binds the rows and attaches
 * click handlers. Each onResume builds one RxJava chain that runs each check on a new background
 * thread and writes its result to its row on the main thread. The chain is kept in
 * refreshDisposable, so a later resume or onDestroy cancels a run that is still in flight before
 * another one touches the same views.
 */
package com.oblafen.zwsh.callpermission;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.system.PermissionsUtils;
import com.oblafen.base.system.SystemActivity;
import com.oblafen.base.system.VivoSystemActivity;
import com.oblafen.base.utils.Utils;
import com.oblafen.zwsh.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class CallPermissionVivoActivity extends BaseActivity {
    /**
     * Read once when the activity object is constructed, before onCreate. Any row whose check
     * returns false shows this text; a row whose check returns true shows SETTINGS_ENABLED_TEXT.
     */
    private final String GO_TO_SETTINGS_TEXT = Utils.getString(R.string.go_to_settings);
    private final String SETTINGS_ENABLED_TEXT = "已开启";
    private TextView btnNotify;
    private TextView btnBattery;
    private TextView btnBackgroundPopup;
    private TextView btnLockedShow;
    private TextView btnOverlay;
    private TextView btnStartup;
    private TextView btnHighPower;
    /**
     * Holds the current status-refresh chain. It is replaced on every onResume and disposed in
     * onDestroy.
     */
    private Disposable refreshDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_permission_vivo);
        setToolbarView(findViewById(R.id.toolbarView));
        // initView must come first, because initData attaches listeners to the fields it assigns;
        // reversing the two calls would throw NullPointerException.
        initView();
        initData();
    }

    private void initView() {
        btnNotify = findViewById(R.id.btnNotify);
        btnBackgroundPopup = findViewById(R.id.btnBackgroundPopup);
        btnLockedShow = findViewById(R.id.btnLockedShow);
        btnOverlay = findViewById(R.id.btnOverlay);
        btnStartup = findViewById(R.id.btnStartup);
        btnHighPower = findViewById(R.id.btnHighPower);
        btnBattery = findViewById(R.id.btnBattery);

    }

    private void initData() {
        // Each row opens a settings page. The background pop-up, locked-screen and startup rows
        // all open the same permission-management page, and the high-power row opens the
        // battery-management page.
        btnNotify.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                MyNotifyManager.startNotifySettingActivity(CallPermissionVivoActivity.this);
            }
        });
        btnBackgroundPopup.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                VivoSystemActivity.startPermissionManagementActivity(CallPermissionVivoActivity.this);
            }
        });
        btnLockedShow.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                VivoSystemActivity.startPermissionManagementActivity(CallPermissionVivoActivity.this);
            }
        });
        btnOverlay.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                SystemActivity.startOverlayPermissionActivity(CallPermissionVivoActivity.this);
            }
        });
        btnStartup.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                VivoSystemActivity.startPermissionManagementActivity(CallPermissionVivoActivity.this);
            }
        });
        btnHighPower.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                VivoSystemActivity.startBatteryManagementActivity(CallPermissionVivoActivity.this);
            }
        });
        // The battery row calls the inherited ignoreBatteryOptimization. Its new state is shown
        // only when the next onResume chain calls isIgnoringBatteryOptimizations again.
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
        // Cancels a chain left over from an earlier resume, so two chains never write to the same
        // rows at once.
        disposeRefreshDisposable();
        // just(0) emits one item that only triggers the chain; each map replaces it with a check
        // result, so the checks run one after another. Each observeOn(newThread) moves the next
        // check off the main thread, and each observeOn(mainThread) moves the next view update
        // back. The error consumer is empty, so an exception in any stage ends the chain and the
        // rows after it keep their earlier text. The startup and high-power rows are not refreshed
        // here.
        refreshDisposable = Observable.just(0)
                .compose(bindToDestroy())
                .subscribeOn(Schedulers.newThread())
                .map(v -> MyNotifyManager.checkIncomingCallNotificationsEnabled())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(enabled -> {
                    // Selection state and text follow the same flag. For example, false gives an
                    // unselected row that reads the go-to-settings text.
                    btnNotify.setSelected(enabled);
                    btnNotify.setText(enabled ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                })
                .observeOn(Schedulers.newThread())
                .map(v -> canBackgroundPopup())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(canBackgroundPopup -> {
                    btnBackgroundPopup.setSelected(canBackgroundPopup);
                    btnBackgroundPopup.setText(canBackgroundPopup ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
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
                .map(v -> isIgnoringBatteryOptimizations())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(isIgnoringBatteryOptimizations -> {
                    btnBattery.setSelected(isIgnoringBatteryOptimizations);
                    btnBattery.setText(isIgnoringBatteryOptimizations ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                }).subscribe(result -> {
                }, throwable -> {
                });
    }

    // 通过查询系统数据库判断是否允许后台弹出界面（硬编码）
    private boolean canBackgroundPopup() {
        // Starts as false, so a null cursor, an empty result or any exception during the query
        // reports the permission as not granted.
        boolean result = false;
        Cursor cursor = null;
        try {
            String pkgName = getPackageName();
            // Queries a content provider from the device vendor's permission manager. On a device
            // without that provider, the query returns null or throws, and both paths end with
            // false.
            Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/start_bg_activity");
            String selection = "pkgname = ?";
            String[] selectionArgs = new String[]{pkgName};
            cursor = getContentResolver().query(uri, null, selection, selectionArgs, null);
            // Only the first row matching this package is read. A currentstate of 0 counts as
            // allowed, and any other value, such as 1, counts as not allowed.
            if (cursor != null && cursor.moveToFirst()) {
                int currentmode = cursor.getInt(cursor.getColumnIndex("currentstate"));
                // 0 -> canBackgroundPopup
                result = (currentmode == 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The close has its own try, so a failure while closing cannot escape after the result
            // is already set.
            try {
                if (cursor != null) cursor.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    // 查询vivo锁屏显示（硬编码）
    private boolean canLockedShow() {
        // Uses the same query pattern as canBackgroundPopup on another table of the same provider,
        // and falls back to false on a missing row, a null cursor or any exception.
        boolean result = false;
        Cursor cursor = null;
        try {
            String pkgName = getPackageName();
            Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/control_locked_screen_action");
            String selection = "pkgname = ?";
            String[] selectionArgs = new String[]{pkgName};
            cursor = getContentResolver().query(uri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int currentmode = cursor.getInt(cursor.getColumnIndex("currentstate"));
                // 0 -> canLockedShow
                result = (currentmode == 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) cursor.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Accepts a null field, which is its state before the first onResume, and leaves alone a chain
     * that has already finished or been disposed.
     */
    private void disposeRefreshDisposable() {
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) refreshDisposable.dispose();
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy, so no queued main-thread update runs against the views
        // of a destroyed activity.
        disposeRefreshDisposable();
        super.onDestroy();
    }

}
