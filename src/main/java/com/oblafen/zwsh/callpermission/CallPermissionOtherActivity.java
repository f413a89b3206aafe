/*
 * Shows the generic call-permission checklist with four rows: incoming-call notifications, overlay
 * drawing, background running and battery optimization. Each button opens the related system page,
 * and the background-running button opens the general system settings page. Each onResume reruns
 * one chain that checks notifications, overlay and battery optimization on background threads and
 * updates those three buttons on the main thread. The background-running button has no status
 * check and keeps its layout text.
 */
package com.oblafen.zwsh.callpermission;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.system.PermissionsUtils;
import com.oblafen.base.system.SystemActivity;
import com.oblafen.base.utils.Utils;
import com.oblafen.zwsh.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * 其他适配
 */
public class CallPermissionOtherActivity extends BaseActivity {
    /**
     * Handle of the current status chain. It is null before the first resume and disposed before
     * each new chain and in onDestroy.
     */
    private Disposable refreshDisposable;

    /**
     * Shown when a check returns false; resolved once at construction.
     */
    private final String GO_TO_SETTINGS_TEXT = Utils.getString(R.string.go_to_settings);
    /**
     * Shown, with the button selected, when a check returns true.
     */
    private final String SETTINGS_ENABLED_TEXT = "已开启";

    /**
     * Bound in initView; initData and the onResume chain assume they are all non-null.
     */
    private TextView btnNotify, btnBackgroundPopup, btnRunningBackground, btnBattery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_permission_other);
        setToolbarView(findViewById(R.id.toolbarView));

        // The views must be bound before listeners are attached to them.
        initView();
        initData();
    }

    private void initView() {
        btnNotify = findViewById(R.id.btnNotify);
        btnBackgroundPopup = findViewById(R.id.btnBackgroundPopup);
        btnRunningBackground = findViewById(R.id.btnRunningBackground);
        btnBattery = findViewById(R.id.btnBattery);
    }

    private void initData() {
        btnNotify.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                MyNotifyManager.startNotifySettingActivity(CallPermissionOtherActivity.this);
            }
        });

        btnBackgroundPopup.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                SystemActivity.startOverlayPermissionActivity(CallPermissionOtherActivity.this);
            }
        });

        btnRunningBackground.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                // This row opens the general system settings page, and no check in onResume
                // reports its state.
                SystemActivity.startSystemSettingsActivity(CallPermissionOtherActivity.this);
            }
        });

        btnBattery.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                // The battery button's label is only refreshed on the next onResume.
                ignoreBatteryOptimization();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stops an earlier chain first, so only one chain updates the buttons after returning from
        // a settings page.
        disposeRefreshDisposable();
        // Emits a single ignored value. Each check runs on a fresh background thread and its
        // result is applied on the main thread before the next check starts, in the order
        // notification, overlay, battery.
        refreshDisposable = Observable
                .just(0)
                .compose(bindToDestroy())
                .subscribeOn(Schedulers.newThread())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer integer) throws Exception {
                        // Runs on the subscribeOn thread, not the main thread.
                        return MyNotifyManager.checkIncomingCallNotificationsEnabled();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // true selects the button and shows the enabled label; false deselects it
                        // and shows the go-to-settings label.
                        btnNotify.setSelected(aBoolean);
                        btnNotify.setText(aBoolean ? SETTINGS_ENABLED_TEXT : GO_TO_SETTINGS_TEXT);
                    }
                })
                .observeOn(Schedulers.newThread())
                .map(new Function<Boolean, Boolean>() {
                    // The notification result passed in is not used; this step only needs its turn
                    // in the sequence.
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
                        // Inherited check, also run off the main thread.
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
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    // An error from any check ends the chain here. Buttons updated before it keep
                    // their new state, and later ones keep their old text.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * Safe to call when no chain has started yet or the chain has already finished.
     */
    private void disposeRefreshDisposable() {
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes before super.onDestroy so that no pending step runs afterwards.
        disposeRefreshDisposable();
        super.onDestroy();
    }
}
