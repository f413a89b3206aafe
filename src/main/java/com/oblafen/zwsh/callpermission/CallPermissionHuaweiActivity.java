/*
 * Presents a page of phone settings that incoming-call handling relies on, with one button per
 * setting that opens the matching system or help screen. onCreate inflates the layout, initView
 * looks up the views and initData attaches the click handlers. Each onResume rechecks
 * notification, overlay and battery-optimization state and shows the result on those three
 * buttons. The refresh is a single Rx chain kept in refreshDisposable, so a new resume replaces
 * the previous chain and onDestroy disposes the last one.
 */
package com.oblafen.zwsh.callpermission;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.system.HuaweiSystemActivity;
import com.oblafen.base.system.PermissionsUtils;
import com.oblafen.base.system.SystemActivity;
import com.oblafen.base.system.SystemVer;
import com.oblafen.base.utils.Utils;
import com.oblafen.zwsh.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * 华为权限引导页
 */
public class CallPermissionHuaweiActivity extends BaseActivity {
    /**
     * Label for a checked setting that is off; it is read from resources while the instance is
     * being built, before onCreate runs.
     */
    private final String GO_TO_SETTINGS_TEXT = Utils.getString(R.string.go_to_settings);
    /**
     * Label for a checked setting that is on; the refresh chooses between the two labels with the
     * same Boolean it passes to setSelected, so the text and the selected state stay in step.
     */
    private final String SETTINGS_ENABLED_TEXT = "已开启";

    /**
     * Only btnNotify, btnBackgroundPopup and btnBattery get their state from onResume;
     * btnRunningBackground and btnHighPowerReminder just launch screens.
     */
    private TextView btnNotify, btnBackgroundPopup, btnRunningBackground, btnBattery, btnHighPowerReminder;
    private ViewGroup layoutRunningBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_permission_huawei);
        setToolbarView(findViewById(R.id.toolbarView));
        // initView has to fill the fields before initData attaches listeners to them; swapping the
        // two calls would dereference null views.
        initView();
        initData();
    }

    private void initView() {
        btnNotify = findViewById(R.id.btnNotify);
        btnBackgroundPopup = findViewById(R.id.btnBackgroundPopup);
        layoutRunningBackground = findViewById(R.id.layoutRunningBackground);
        btnRunningBackground = findViewById(R.id.btnRunningBackground);
        btnBattery = findViewById(R.id.btnBattery);
        btnHighPowerReminder = findViewById(R.id.btnHighPowerReminder);
    }

    private void initData() {
        btnNotify.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                MyNotifyManager.startNotifySettingActivity(CallPermissionHuaweiActivity.this);
            }
        });
        btnBackgroundPopup.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                SystemActivity.startOverlayPermissionActivity(CallPermissionHuaweiActivity.this);
            }
        });
        // The row is shown only on Android O and above; GONE also removes it from the layout
        // instead of leaving an empty gap.
        layoutRunningBackground.setVisibility(SystemVer.isAndroidOOrAbove() ? View.VISIBLE : View.GONE);
        btnRunningBackground.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                // Below Android O this opens Huawei's startup management screen directly; from O
                // up it opens the in-app help page instead.
                if (!SystemVer.isAndroidOOrAbove()) {
                    HuaweiSystemActivity.startStartupManagementActivity(CallPermissionHuaweiActivity.this);
                } else {
                    Intent intent = new Intent(CallPermissionHuaweiActivity.this, HuaweiRunningbackHelpActivity.class);
                    startActivity(intent);
                }
            }
        });
        btnBattery.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                // The outcome only appears on the button after the user comes back, when onResume
                // runs the refresh again.
                ignoreBatteryOptimization();
            }
        });
        btnHighPowerReminder.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                HuaweiSystemActivity.startDetailOfSoftConsumptionActivity(CallPermissionHuaweiActivity.this);
            }
        });
    }

    /**
     * Handle to the current refresh chain; it is null until the first onResume.
     */
    private Disposable refreshDisposable;

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels any chain still running from an earlier resume, so two refreshes never write to
        // the same buttons at once.
        disposeRefreshDisposable();
        // Runs three checks in a fixed order: notifications, overlay, then battery optimization.
        // Each check runs on a new background thread and each view update runs on the main thread,
        // and each map ignores its input, which only carries the sequence forward. The 0 from just
        // is only a trigger. For example, if notifications are on and overlay is off, btnNotify
        // becomes selected with the enabled label and btnBackgroundPopup shows the go-to-settings
        // label. If a check throws, the chain ends there and the buttons after it keep their
        // earlier labels.
        refreshDisposable = Observable.just(0).compose(bindToDestroy()).subscribeOn(Schedulers.newThread())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        return MyNotifyManager.checkIncomingCallNotificationsEnabled();
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        btnNotify.setSelected(aBoolean);
                        btnNotify.setText(aBoolean ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                    }
                }).observeOn(Schedulers.newThread()).map(new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean aBoolean) throws Exception {
                        return PermissionsUtils.canDrawOverlays(getApplicationContext());
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        btnBackgroundPopup.setSelected(aBoolean);
                        btnBackgroundPopup.setText(aBoolean ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                    }
                }).observeOn(Schedulers.newThread()).map(new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean aBoolean) throws Exception {
                        return isIgnoringBatteryOptimizations();
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        btnBattery.setSelected(aBoolean);
                        btnBattery.setText(aBoolean ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                    }
                }).subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    private void disposeRefreshDisposable() {
        // Skips disposal when there is no chain yet or it has already finished.
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes before super.onDestroy so that no pending step of the chain goes on to update
        // views after the activity is destroyed.
        disposeRefreshDisposable();
        super.onDestroy();
    }
}
