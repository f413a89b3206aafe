/*
 * Settings screen for incoming calls and the websocket connection. On creation it loads stored
 * preferences into its switches and radio buttons, and each change is written straight back. A
 * listener registered in initData and removed in onDestroy keeps a status icon in line with the
 * websocket connection state. Five quick taps on the title reveal hidden sections for switching
 * the app's version type and webview core. A version switch asks for confirmation, then runs an Rx
 * chain that stores the new type off the main thread, waits two seconds behind a progress dialog
 * and restarts the app, on success and on error alike.
 */
package com.oblafen.zwsh.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.tencent.smtt.sdk.QbSdk;
import com.oblafen.base.AppManager;
import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.dialog.ConfirmDialog;
import com.oblafen.base.dialog.DialogNegativeListener;
import com.oblafen.base.dialog.DialogPositiveListener;
import com.oblafen.base.preferences.AppPreferencesHelper;
import com.oblafen.base.preferences.PhonePreferencesHelper;
import com.oblafen.base.preferences.UserInfo;
import com.oblafen.base.system.SystemVer;
import com.oblafen.base.type.VersionType;
import com.oblafen.base.utils.RomUtil;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.utils.Utils;
import com.oblafen.base.view.ToolbarView;
import com.oblafen.websocket.WebSocketManager;
import com.oblafen.websocket.bean.ApplyCallReq;
import com.oblafen.zwsh.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class CallSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Connection states shown by the status icon; a value with no case of its own in
     * updateWebSocketState, such as disconnected, keeps the disconnected drawable.
     */
    public enum RegState {
        Ok, Progress, Failed, disconnected
    }

    private final String TAG = CallSettingActivity.class.getSimpleName();
    private TextView titleView;
    private ImageView ivStateIcon;
    private TextView tvServerAddress, tvUsername, tvToken, tvInstallVersion;
    private View layoutIncomingNotify, layoutIncomingRemind, layoutSelStarting;

    private Switch stIncomingSound, stIncomingVibrate, stLoadQ5;

    /**
     * One listener instance is kept for the activity's life so the same object added in initData
     * can be removed again in onDestroy.
     */
    private MyIConnListener myIConnListener = new MyIConnListener();

    private View linearWebview;
    private View layoutVersion;
    private RadioButton btnVerRelease, btnVerPreview, btnVerDebug;
    /**
     * Created inside switchVersion when that chain is subscribed, and dismissed by the chain's
     * doFinally.
     */
    private ProgressDialog switchVerDialog;
    private TextView tvWebviewVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_setting);

        final ToolbarView toolbarView = findViewById(R.id.toolbarView);
        setToolbarView(toolbarView);
        titleView = toolbarView.getTitleView();
        // Title clicks feed the five-tap counter handled at the top of onClick.
        titleView.setOnClickListener(this);

        // initControls must run before initData, because initData writes into the text views and
        // state icon that initControls looks up.
        initControls();
        initData();
    }

    private void initControls() {
        ivStateIcon = findViewById(R.id.ivStateIcon);
        tvServerAddress = findViewById(R.id.tvServerAddress);
        tvUsername = findViewById(R.id.tvUsername);
        tvUsername.setOnClickListener(this);
        tvToken = findViewById(R.id.tvToken);
        tvInstallVersion = findViewById(R.id.tvInstallVersion);
        layoutIncomingNotify = findViewById(R.id.layoutIncomingNotify);
        // The notification-channel row is shown only on Android O and later, and the remind row
        // only below O; both test the same call, so exactly one of the two is visible.
        layoutIncomingNotify.setVisibility(SystemVer.isAndroidO() ? View.VISIBLE : View.GONE);
        layoutIncomingNotify.setOnClickListener(this);
        layoutIncomingRemind = findViewById(R.id.layoutIncomingRemind);
        layoutIncomingRemind.setVisibility(SystemVer.isAndroidO() ? View.GONE : View.VISIBLE);
        layoutSelStarting = findViewById(R.id.layoutSelStarting);
        // The autostart row appears only on O and later and only on the two ROMs for which onClick
        // has a settings screen to open.
        layoutSelStarting.setVisibility(SystemVer.isAndroidO() && (RomUtil.isMiui() || RomUtil.isEmui())
                ? View.VISIBLE : View.GONE);
        layoutSelStarting.setOnClickListener(this);
        stIncomingSound = findViewById(R.id.stIncomingSound);
        // Each switch is set from its stored value before its listener is attached, so this
        // initial setChecked does not write the preference back.
        stIncomingSound.setChecked(PhonePreferencesHelper.isIncomingCallShouldSound());
        stIncomingSound.setOnCheckedChangeListener(this);
        stIncomingVibrate = findViewById(R.id.stIncomingVibrate);
        stIncomingVibrate.setChecked(PhonePreferencesHelper.isIncomingCallShouldVibrate());
        stIncomingVibrate.setOnCheckedChangeListener(this);

        layoutVersion = findViewById(R.id.layoutVersion);
        btnVerRelease = findViewById(R.id.btnVerRelease);
        btnVerPreview = findViewById(R.id.btnVerPreview);
        btnVerDebug = findViewById(R.id.btnVerDebug);
        btnVerRelease.setOnClickListener(this);
        btnVerPreview.setOnClickListener(this);
        btnVerDebug.setOnClickListener(this);
        // Checks the radio button that matches the stored version type, so the hidden version
        // section opens with the current choice selected.
        refreshVersionType();

        initAutoRecvPhone();
        initWebViewVersionAndClick();
    }

    private void initWebViewVersionAndClick() {
        linearWebview = findViewById(R.id.linearWebview);
        stLoadQ5 = findViewById(R.id.stLoadQ5);
        tvWebviewVersion = findViewById(R.id.tvWebviewVersion);
        stLoadQ5.setChecked(AppPreferencesHelper.getQ5WebviewEnable());
        stLoadQ5.setOnCheckedChangeListener(this);
        // The load status is read on an io thread and the chain is bound to the activity's
        // destroy; setWebviewVersion then posts the label update back to the UI thread.
        Observable.just(tvWebviewVersion)
                .compose(bindToDestroy())
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<TextView>() {
                    @Override
                    public void accept(TextView textView) throws Exception {
                        setWebviewVersion(AppPreferencesHelper.getQ5WebviewLoadStatus());
                    }
                });
    }

    private void setWebviewVersion(final boolean isQ5Loaded) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the core's version only when the stored status says it loaded and the SDK
                // reports its core initialised; otherwise the fixed label for the native webview
                // is shown.
                tvWebviewVersion.setText(String.format("(%s)",
                        isQ5Loaded && QbSdk.isTbsCoreInited() ? QbSdk.getMiniQBVersion(Utils.getApplicationContext()): "原生"));
            }
        });
    }

    private RadioButton rbEnableAuto, rbDisableAuto;

    private void initAutoRecvPhone() {
        rbEnableAuto = findViewById(R.id.rbEnableAuto);
        rbDisableAuto = findViewById(R.id.rbDisableAuto);
        rbEnableAuto.setOnClickListener(this);
        rbDisableAuto.setOnClickListener(this);
        // Exactly one of the pair is checked from the stored auto-answer flag; later clicks on
        // either button write the flag in onClick.
        if (PhonePreferencesHelper.isIncomingCallAutoAnswer()) {
            rbEnableAuto.setChecked(true);
        } else {
            rbDisableAuto.setChecked(true);
        }
    }

    private void initData() {
        tvServerAddress.setText(AppManager.getUserInfo().getWebsocketUrl());
        tvUsername.setText(AppManager.getUserInfo().getUserId());
        tvToken.setText(AppManager.getPushTokenInfo().getTpnsToken());
        // The installed version label is a fixed string rather than a value read from the package.
        tvInstallVersion.setText("V2.1.10_0245_210315_ZW_R.apk");
        // The first icon state comes from a one-off check, so anything not connected starts as
        // Failed; later changes arrive through myIConnListener.
        updateWebSocketState(WebSocketManager.getInstance().isConnected() ? RegState.Ok : RegState.Failed);
        WebSocketManager.getInstance().addListener(myIConnListener);
    }

    /**
     * Number of consecutive quick title taps and the elapsed-realtime time of the last one; both
     * start at zero.
     */
    private int clickTitleCount;
    private long lastClickTitleTime;

    @Override
    public void onClick(View view) {
        // Five quick taps on the title reveal the hidden developer options
        if (titleView != null && view.getId() == titleView.getId()) {
            long curTime = SystemClock.elapsedRealtime();
            // The count restarts on the first tap, if the clock reads earlier than the last tap,
            // or if more than 800 ms have passed. Example: taps at 1000, 1500, 2000, 2500 and 3000
            // ms reach five, but a gap of 900 ms after the third tap resets the count to 1.
            if (lastClickTitleTime <= 0 || curTime < lastClickTitleTime || curTime - lastClickTitleTime > 800) {
                clickTitleCount = 1;
            } else {
                clickTitleCount++;
            }
            lastClickTitleTime = curTime;
            if (clickTitleCount >= 5) {
                layoutVersion.setVisibility(View.VISIBLE);
                findViewById(R.id.llPlatformAddress).setVisibility(View.VISIBLE);
                linearWebview.setVisibility(View.VISIBLE);
                // Clearing the listener stops any further counting; the revealed sections stay
                // visible for the life of this activity.
                titleView.setOnClickListener(null);
            }
            return;
        }
        switch (view.getId()) {
            case R.id.layoutIncomingNotify:
                // If opening the channel settings throws, a toast asks the user to make the
                // setting in the phone's notification manager instead.
                try {
                    MyNotifyManager.startIncomingCallChannelActivity(this);
                } catch (Exception e) {
                    ToastUtils.show("请进入手机的通知管理中设置");
                }
                break;
            case R.id.layoutSelStarting:
                if (RomUtil.isEmui()) {
                    Intent intent = new Intent();
                    ComponentName comp;
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The startup-manager component differs by API level on this ROM: P and later
                    // and M up to N share one activity, O and O_MR1 use another, and below M a
                    // permission manager screen is opened.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        comp = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        comp = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        comp = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                    } else {
                        comp = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.com.huawei.permissionmanager.ui.MainActivity");
                    }
                    intent.setComponent(comp);
                    startActivity(intent);
                } else if (RomUtil.isMiui()) {
                    Intent intent = new Intent();
                    ComponentName comp;
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    comp = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                    intent.setComponent(comp);
                    startActivity(intent);
                } else {
                    // On any other ROM the click only hides the row.
                    layoutSelStarting.setVisibility(View.GONE);
                }
                break;
            case R.id.rbDisableAuto:
                PhonePreferencesHelper.setIncomingCallAutoAnswer(false);
                break;
            case R.id.rbEnableAuto:
                PhonePreferencesHelper.setIncomingCallAutoAnswer(true);
                break;
            case R.id.tvUsername:
                UserInfo userInfo = AppManager.getUserInfo();
                // Tapping the username reconnects with the stored URL and user id; the icon
                // changes only when the listener later reports success or failure.
                WebSocketManager.getInstance().connect(userInfo.getWebsocketUrl(), userInfo.getUserId());
                ToastUtils.show("刷新Websocket的连接");
                break;
            case R.id.btnVerRelease:
                showSwitchVersionDialog(VersionType.Release);
                break;
            case R.id.btnVerPreview:
                showSwitchVersionDialog(VersionType.Preview);
                break;
            case R.id.btnVerDebug:
                showSwitchVersionDialog(VersionType.Debug);
                break;
        }
    }

    private Dialog confirmVerDialog;

    /**
     * Returns early if the target already matches the stored type or a confirm dialog is still
     * showing, so repeated taps cannot stack dialogs. Cancel calls refreshVersionType to move the
     * radio selection back to the stored type, undoing the click; OK hands the target to
     * switchVersion.
     */
    private void showSwitchVersionDialog(final VersionType targetType) {
        if (AppPreferencesHelper.getVersionType() == targetType) {
            return;
        }
        if (confirmVerDialog != null && confirmVerDialog.isShowing()) {
            return;
        }
        confirmVerDialog = new ConfirmDialog.Builder(this)
                .setMessage("将会清除应用缓存数据且重启应用，确定切换到" + VersionType.toVersionName(targetType) + "？")
                .setDialogNegativeListener(new DialogNegativeListener() {
                    @Override
                    public boolean onNegative() {
                        refreshVersionType();
                        return false;
                    }
                })
                .setDialogPositiveListener(new DialogPositiveListener() {
                    @Override
                    public boolean onPositive() {
                        switchVersion(targetType);
                        return false;
                    }
                })
                .create();
        confirmVerDialog.show();
    }

    /**
     * Because subscribeOn is the main thread, doOnSubscribe shows the progress dialog there. The
     * new type is then stored on a fresh thread, and after a 2000 ms delay control returns to the
     * main thread. doFinally dismisses the dialog when the chain ends or is disposed on destroy.
     * Success and error both restart the app, the error path after a failure toast, so the stored
     * type takes effect only through the restart.
     */
    private void switchVersion(VersionType targetType) {
        Observable.just(targetType)
                .compose(bindToDestroy())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        switchVerDialog = new ProgressDialog(CallSettingActivity.this);
                        switchVerDialog.setMessage("正在切换……");
                        switchVerDialog.show();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.newThread())
                .doOnNext(new Consumer<VersionType>() {
                    @Override
                    public void accept(VersionType targetType) throws Exception {
                        AppPreferencesHelper.setVersionType(targetType);
                    }
                })
                .delay(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        if (switchVerDialog != null && switchVerDialog.isShowing()) {
                            switchVerDialog.dismiss();
                        }
                    }
                })
                .subscribe(new Consumer<VersionType>() {
                    @Override
                    public void accept(VersionType versionType) throws Exception {
                        AppManager.restart();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.show("切换软件版本失败");
                        AppManager.restart();
                    }
                });
    }

    /**
     * Any type other than Debug or Preview, Release included, checks the Release button, so
     * exactly one button is checked.
     */
    private void refreshVersionType() {
        VersionType versionType = AppPreferencesHelper.getVersionType();
        if (versionType == VersionType.Debug) {
            btnVerDebug.setChecked(true);
        } else if (versionType == VersionType.Preview) {
            btnVerPreview.setChecked(true);
        } else {
            btnVerRelease.setChecked(true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch writes its preference as soon as it changes. Enabling the Q5 core takes
        // effect only after an app restart, which the toast tells the user; nothing here restarts
        // the app, and turning the switch off shows no toast.
        switch (buttonView.getId()) {
            case R.id.stIncomingSound:
                PhonePreferencesHelper.setIncomingCallShouldSound(isChecked);
                break;
            case R.id.stIncomingVibrate:
                PhonePreferencesHelper.setIncomingCallShouldVibrate(isChecked);
                break;
            case R.id.stLoadQ5:
                AppPreferencesHelper.setQ5WebviewEnable(isChecked);
                if (isChecked) {
                    ToastUtils.show("加载浏览器内核必须要重启App");
                }
                break;
        }
    }

    /**
     * A null state hides the icon. Otherwise the icon starts as the disconnected drawable and is
     * replaced only for Ok, Progress and Failed, then shown.
     */
    private void updateWebSocketState(final RegState regState) {
        if (regState == null) {
            ivStateIcon.setVisibility(View.GONE);
            return;
        } else {
            int stateIcon = R.drawable.call_register_state_disconnected;
            switch (regState) {
                case Ok:
                    stateIcon = R.drawable.call_register_state_connected;
                    break;
                case Progress:
                    stateIcon = R.drawable.call_register_state_progress;
                    break;
                case Failed:
                    stateIcon = R.drawable.call_register_state_error;
                    break;
            }
            ivStateIcon.setImageResource(stateIcon);
            ivStateIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addListener in initData so the listener is not left registered after the
        // activity is gone.
        WebSocketManager.getInstance().removeListener(myIConnListener);
    }

    /**
     * Only a connection success or a disconnect failure changes the icon; logout and the two call
     * callbacks are left empty on this screen.
     */
    public class MyIConnListener implements WebSocketManager.IConnListener {
        @Override
        public void onLogout(String errorMsg) {
        }

        @Override
        public void onConnSuccess() {
            updateWebSocketState(RegState.Ok);
        }

        @Override
        public void onDisconnFailed(String errorMsg) {
            updateWebSocketState(RegState.Failed);
        }

        @Override
        public void onCloseCall(ApplyCallReq applyCallReq) {
        }

        @Override
        public void onApplyCall(ApplyCallReq applyCallReq) {
        }
    }
}
