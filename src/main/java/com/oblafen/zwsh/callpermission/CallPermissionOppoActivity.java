/*
 * Builds a screen of OPPO-specific settings the app needs for incoming call invitations, where
 * each row pairs a description with a button that opens the matching system page. onCreate binds
 * the views and, once, rewrites the row texts for the running Android version, hiding rows that
 * have no counterpart on that version. Each onResume starts one chain that checks incoming-call
 * notifications, overlay drawing and battery optimization in that order, updating each button on
 * the main thread as its result arrives. The chain's handle is kept in a field so that the next
 * resume or onDestroy can dispose the previous run.
 */
package com.oblafen.zwsh.callpermission;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.system.OppoSystemActivity;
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
 * OPPO适配
 */
public class CallPermissionOppoActivity extends BaseActivity {
    /**
     * Handle of the current onResume status chain. It is null until the first resume, and it is
     * disposed before each new chain starts and in onDestroy.
     */
    private Disposable refreshDisposable;

    /**
     * Label for a button whose check returned false, read once when the activity is constructed.
     */
    private final String GO_TO_SETTINGS_TEXT = Utils.getString(R.string.go_to_settings);
    /**
     * Label for a button whose check returned true; together with setSelected(true) it marks the
     * row as done.
     */
    private final String SETTINGS_ENABLED_TEXT = "已开启";

    /**
     * Buttons and description texts for each row, bound in initView. initData and the onResume
     * chain assume that all of them are non-null.
     */
    private TextView btnNotify, btnBackgroundPopup, btnStartup, tvStartupDesc,
            tvAssociateStartTitle, btnAssociateStart, tvAssociateStartDesc,
            btnRunningBackground, tvRunningBackgroundDesc, btnFrozen, tvFrozenDesc, btnBattery;
    /**
     * Whole rows that initData hides on versions where that setting is not offered.
     */
    private ViewGroup layoutAssociateStart, layoutRunningBackground, layoutFrozen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_permission_oppo);
        setToolbarView(findViewById(R.id.toolbarView));

        // initView must run first, because initData reads the description texts and sets listeners
        // on the bound views.
        initView();
        initData();
    }

    private void initView() {
        btnNotify = findViewById(R.id.btnNotify);
        btnBackgroundPopup = findViewById(R.id.btnBackgroundPopup);
        btnStartup = findViewById(R.id.btnStartup);
        tvStartupDesc = findViewById(R.id.tvStartupDesc);
        layoutAssociateStart = findViewById(R.id.layoutAssociateStart);
        tvAssociateStartTitle = findViewById(R.id.tvAssociateStartTitle);
        btnAssociateStart = findViewById(R.id.btnAssociateStart);
        tvAssociateStartDesc = findViewById(R.id.tvAssociateStartDesc);
        layoutRunningBackground = findViewById(R.id.layoutRunningBackground);
        btnRunningBackground = findViewById(R.id.btnRunningBackground);
        tvRunningBackgroundDesc = findViewById(R.id.tvRunningBackgroundDesc);
        layoutFrozen = findViewById(R.id.layoutFrozen);
        btnFrozen = findViewById(R.id.btnFrozen);
        tvFrozenDesc = findViewById(R.id.tvFrozenDesc);
        btnBattery = findViewById(R.id.btnBattery);
    }

    private void initData() {
        btnNotify.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                MyNotifyManager.startNotifySettingActivity(CallPermissionOppoActivity.this);
            }
        });

        // 应用使用描述
        String startupDesc = tvStartupDesc.getText().toString();
        // Each layout text is read once and a branch below appends a path to it, so running
        // initData a second time would append the path twice. For example, a startup text X on a
        // Q-or-above device becomes X followed by the 「应用管理」-「自启动管理」 path.
        String associateStartDesc = tvAssociateStartDesc.getText().toString();
        String runningBackgroundDesc = tvRunningBackgroundDesc.getText().toString();
        // The version checks run from newest to oldest, so only the first one that holds applies;
        // a device that passes isAndroidQOrAbove never reaches the O branch.
        if (SystemVer.isAndroidQOrAbove()) {
            tvStartupDesc.setText(startupDesc + "，前往系统设置-「应用管理」-「自启动管理」-「智为生活」-开启");
            tvAssociateStartDesc.setText(associateStartDesc + "，前往系统设置-「应用管理」-「关联启动管理」-「智为生活」-开启");
            tvRunningBackgroundDesc.setText(runningBackgroundDesc + "，前往系统设置-「电池」-「应用耗电管理」-「智为生活」-允许完全后台行为");
            // This is the only branch that hides the frozen row.
            layoutFrozen.setVisibility(View.GONE);
        } else if (SystemVer.isAndroidOOrAbove()) {
            tvStartupDesc.setText(startupDesc + "，前往应用信息-「允许自动启动」-开启");
            // Below Q the associate-start row is retitled rather than hidden, and its description
            // points to the app info page instead of a system settings path.
            tvAssociateStartTitle.setText("允许其他应用自动启动");
            tvAssociateStartDesc.setText(associateStartDesc + "，前往应用信息-「允许其他应用自动启动」-开启");
            tvRunningBackgroundDesc.setText(runningBackgroundDesc + "，前往应用信息-「耗电保护」-允许后台运行");
        } else if (SystemVer.isAndroidNOrAbove()) {
            tvStartupDesc.setText(startupDesc + "，前往手机管家-「权限隐私」-「自启动管理」-「智为生活」-开启");
            tvAssociateStartTitle.setText("允许其他应用自动启动");
            tvAssociateStartDesc.setText(associateStartDesc + "，前往手机管家-「权限隐私」-「关联启动管理」-「智为生活」-开启");
            // In this branch the running-background row is hidden and the frozen row keeps its
            // layout text.
            layoutRunningBackground.setVisibility(View.GONE);
        } else {
            tvStartupDesc.setText(startupDesc + "，前往手机管家-「权限隐私」-「自启动管理」-「智为生活」-开启");
            layoutAssociateStart.setVisibility(View.GONE);
            layoutRunningBackground.setVisibility(View.GONE);
            // Unlike the other texts, the frozen description is replaced rather than appended to,
            // so its layout text is dropped in this branch.
            tvFrozenDesc.setText("开启后，应用将可能被系统速冻导致无法接收通话邀请消息，前往系统设置-「电池」-「耗电保护」-「智为生活」-关闭后台冻结");
        }

        btnBackgroundPopup.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                SystemActivity.startOverlayPermissionActivity(CallPermissionOppoActivity.this);
            }
        });

        btnStartup.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                OppoSystemActivity.startStartupManagementActivity(CallPermissionOppoActivity.this);
            }
        });

        btnAssociateStart.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                OppoSystemActivity.startAssociateStartManagementActivity(CallPermissionOppoActivity.this);
            }
        });

        btnRunningBackground.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                OppoSystemActivity.startRunningBackgroundActivity(CallPermissionOppoActivity.this);
            }
        });

        btnFrozen.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                OppoSystemActivity.startAppFrozenSettingsActivity(CallPermissionOppoActivity.this);
            }
        });

        btnBattery.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                // The battery button's status is only rechecked on the next onResume, not after
                // this call.
                ignoreBatteryOptimization();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Dispose any chain left from an earlier resume first, so that returning from a settings
        // page never leaves two chains writing to the same buttons.
        disposeRefreshDisposable();
        // just(0) emits one item whose value is ignored and only drives the three checks. Each
        // check runs on a new background thread and its result is applied on the main thread
        // before the next check starts, so the buttons update one by one: notification, then
        // overlay, then battery.
        refreshDisposable = Observable
                .just(0)
                .compose(bindToDestroy())
                .subscribeOn(Schedulers.newThread())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        // Runs on the thread chosen by subscribeOn, off the main thread.
                        return MyNotifyManager.checkIncomingCallNotificationsEnabled();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // A true result selects the button and shows the enabled label; false
                        // deselects it and shows the go-to-settings label.
                        btnNotify.setSelected(aBoolean);
                        btnNotify.setText(aBoolean ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                    }
                })
                .observeOn(Schedulers.newThread())
                .map(new Function<Boolean, Boolean>() {
                    // The incoming Boolean is the notification result and is not used here.
                    @Override
                    public Boolean apply(Boolean aBoolean) throws Exception {
                        // 悬浮窗权限
                        return PermissionsUtils.canDrawOverlays(getApplicationContext());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        btnBackgroundPopup.setSelected(aBoolean);
                        btnBackgroundPopup.setText(aBoolean ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                    }
                })
                .observeOn(Schedulers.newThread())
                .map(new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean aBoolean) throws Exception {
                        // Inherited check, run off the main thread like the other two.
                        return isIgnoringBatteryOptimizations();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        btnBattery.setSelected(aBoolean);
                        btnBattery.setText(aBoolean ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                    }
                })
                .subscribe(new Consumer<Boolean>() {
                    // All UI work happens in the doOnNext steps, so the final value needs no
                    // handling.
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    // An error thrown by any check ends the chain here. Buttons updated before the
                    // failure keep their new state, and the rest keep their previous text.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    private void disposeRefreshDisposable() {
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes before super.onDestroy so that any step still pending is stopped first.
        disposeRefreshDisposable();
        super.onDestroy();
    }
}
