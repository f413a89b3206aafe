/*
 * A settings screen for build details and for switching between the Debug and Release version
 * types. It shows the build version and keeps the X5 state label current through EventBus
 * messages, registered in onCreate and unregistered in onDestroy. It can also clear the stored
 * disabled-upgrade URL. Toggling the debug switch opens a confirmation. Confirming runs
 * switchVersion, which zips a logout request with clearing data and saving the new type, then
 * calls AppManager.restart once its progress dialog is dismissed. Cancelling sets the switch back
 * to the stored version without re-triggering the listener.
 */
package com.oblafen.zwsh.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.oblafen.base.AppManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.activity.WebViewActivity;
import com.oblafen.base.dialog.ConfirmDialog;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.DialogNegativeListener;
import com.oblafen.base.dialog.DialogPositiveListener;
import com.oblafen.base.dialog.ProgressTipDialog;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.preferences.AppPreferencesHelper;
import com.oblafen.base.qbsdk.QbSdkManager;
import com.oblafen.base.qbsdk.QbsdkInitMessage;
import com.oblafen.base.qbsdk.QbsdkInitState;
import com.oblafen.base.type.VersionType;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.zwsh.BuildConfig;
import com.oblafen.zwsh.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VersionInfoActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = VersionInfoActivity.class.getSimpleName();

    private TextView tvBuildVersionName;
    private ViewGroup layoutX5, layoutClearDisablePopupUpgradeUrl;
    private TextView tvX5Sdk;
    private Switch switchDebug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_info);
        setToolbarView(findViewById(R.id.toolbarView));
        initView();
        // Registration comes before initData, so a state change posted after this point still
        // updates the label.
        EventBus.getDefault().register(this);
        initData();
    }

    private void initView() {
        tvBuildVersionName = findViewById(R.id.tvBuildVersionName);
        layoutX5 = findViewById(R.id.layoutX5);
        layoutClearDisablePopupUpgradeUrl = findViewById(R.id.layoutClearDisablePopupUpgradeUrl);
        tvX5Sdk = findViewById(R.id.tvX5Sdk);
        switchDebug = findViewById(R.id.switchDebug);
    }

    private void initData() {
        tvBuildVersionName.setText(BuildConfig.build_version);

        final QbsdkInitState qbsdkInitState = QbSdkManager.getInitState();
        // Passes the current state through the event handler so the label is filled at once
        // instead of waiting for the next message.
        onQbsdkInitStateChanged(new QbsdkInitMessage(qbsdkInitState));

        layoutX5.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                WebViewActivity.startWithUrl(VersionInfoActivity.this, "查看X5内核版本号", false, "http://soft.imtt.qq.com/browser/tes/feedback.html");
            }
        });

        layoutClearDisablePopupUpgradeUrl.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                AppPreferencesHelper.clearDisablePopupUpgradeApkUrl();
                ToastUtils.show("删除成功");
            }
        });

        // The switch is set before the listener is attached, so the initial value does not open
        // the confirmation dialog.
        boolean isDebug = AppManager.getVersionType() == VersionType.Debug;
        switchDebug.setChecked(isDebug);
        switchDebug.setOnCheckedChangeListener(this);
    }

    /**
     * Runs on the main thread because it writes to the TextView. While downloading, the percentage
     * is appended, for example the message followed by "(45%)"; any other state shows the message
     * alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQbsdkInitStateChanged(QbsdkInitMessage initStateMessage) {
        QbsdkInitState qbsdkInitState = initStateMessage.getQbsdkInitState();
        if (qbsdkInitState != QbsdkInitState.DOWNLOADING) {
            tvX5Sdk.setText(qbsdkInitState.getMessage());
        } else if (qbsdkInitState != null) {
            tvX5Sdk.setText(qbsdkInitState.getMessage() + "(" + initStateMessage.getDownloadProgress() + "%)");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.switchDebug) {
            // Checked maps to Debug and unchecked to Release.
            showSwitchVersionDialog(isChecked ? VersionType.Debug : VersionType.Release);
        }
    }

    private Dialog confirmVerDialog;

    private void showSwitchVersionDialog(final VersionType versionType) {
        // Nothing to do when the target already matches the stored version, and a second dialog is
        // not stacked over one that is already showing.
        if (AppManager.getVersionType() == versionType) {
            return;
        }
        if (confirmVerDialog != null && confirmVerDialog.isShowing()) {
            return;
        }
        confirmVerDialog = new ConfirmDialog.Builder(this)
                .setMessage("将会清除应用缓存数据且重启应用，确定切换到" + VersionType.toVersionName(versionType) + "？")
                .setCanceledOnTouchOutside(false)
                .setDialogBackPressedListener(new DialogBackPressedListener() {
                    @Override
                    public boolean onBackPressed() {
                        // The listener is detached while the switch is reset, because setChecked
                        // would otherwise call onCheckedChanged and reopen this dialog.
                        switchDebug.setOnCheckedChangeListener(null);
                        switchDebug.setChecked(AppManager.getVersionType() == VersionType.Debug);
                        switchDebug.setOnCheckedChangeListener(VersionInfoActivity.this);
                        return false;
                    }
                })
                .setDialogNegativeListener(new DialogNegativeListener() {
                    @Override
                    public boolean onNegative() {
                        // Applies the same reset as the back press, so the switch again shows the
                        // stored version.
                        switchDebug.setOnCheckedChangeListener(null);
                        switchDebug.setChecked(AppManager.getVersionType() == VersionType.Debug);
                        switchDebug.setOnCheckedChangeListener(VersionInfoActivity.this);
                        return false;
                    }
                })
                .setDialogPositiveListener(new DialogPositiveListener() {
                    @Override
                    public boolean onPositive() {
                        switchVersion(versionType);
                        return false;
                    }
                }).create();
        confirmVerDialog.show();
    }

    private Disposable switchVerDisposable;
    private ProgressTipDialog switchVerDialog;

    private void switchVersion(final VersionType switchToVersionType) {
        if (switchVerDisposable != null && !switchVerDisposable.isDisposed()) {
            return;
        }
        // Unlike the other back listeners here, this one returns true. Whenever this dialog is
        // dismissed the app restarts, whether the switch succeeded or failed.
        switchVerDialog = showLoadingProgressTipDialog("正在切换…", new DialogBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                return true;
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppManager.restart();
            }
        });

        // A logout failure becomes an unsuccessful HttpResponse carrying the error detail. zip
        // therefore still receives a value, and the switch continues instead of ending in the
        // error branch.
        Observable<HttpResponse<String>> logoutObs = HttpManager.logout().onErrorResumeNext(new Function<Throwable, ObservableSource<? extends HttpResponse<String>>>() {
            @Override
            public ObservableSource<? extends HttpResponse<String>> apply(Throwable throwable) throws Exception {
                HttpError httpError = HttpError.handlException(throwable);
                HttpResponse<String> response = new HttpResponse<>();
                response.setHttpSucceed(false);
                response.setData("");
                response.setMessage(httpError.getErrorDetailMessage());
                return Observable.just(response);
            }
        });

        // Clears data, waits 2 seconds, stores the new type, then waits 15 seconds. zip emits only
        // once both sources have a value, so the success message appears no sooner than about 17
        // seconds after confirming.
        Observable<VersionType> switchVerObs = Observable.just(switchToVersionType).doOnNext(new Consumer<VersionType>() {
            @Override
            public void accept(VersionType versionType) throws Exception {
                AppManager.switchVersionClearData(VersionInfoActivity.this);
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AppPreferencesHelper.setVersionType(versionType);
                try {
                    Thread.sleep(15 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        // The logout outcome is only logged, and the emitted value is the version type passed
        // through unchanged.
        switchVerDisposable = Observable.zip(logoutObs, switchVerObs, new BiFunction<HttpResponse<String>, VersionType, VersionType>() {
            @Override
            public VersionType apply(HttpResponse<String> response, VersionType type) throws Exception {
                LogHelper.i(LogType.Other, TAG, "切换连接社区平台时退出登录结果：" + response.getDetailMessage());
                return type;
            }
        }).compose(bindToDestroy()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<VersionType>() {
            @Override
            public void accept(VersionType type) throws Exception {
                // subscribeOn(newThread) keeps the sleeps off the main thread, and observeOn
                // brings the result back to it so the dialog can be updated here.
                if (switchVerDialog != null) {
                    switchVerDialog.success("已切换为" + VersionType.toVersionName(type));
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (switchVerDialog != null) {
                    // Any exception from clearing data or saving the type ends here with its
                    // message; dismissing this dialog still restarts the app.
                    switchVerDialog.error("切换版本异常：" + throwable.getMessage());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering balances the registration in onCreate, so the bus stops delivering state
        // messages to a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
