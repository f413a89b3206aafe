/*
 * Lets the user request deletion of their account. Checking any reason enables the logoff button,
 * which asks for confirmation and then calls HttpManager.logoff(). On success, local data is
 * cleared at once; after a 15-second wait the progress dialog reports success, and dismissing it
 * opens the login screen. On failure the dialog shows the error. The logoffDisposable field stops
 * a second request from starting while one is still running.
 */
package com.oblafen.zwsh.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.oblafen.base.AppManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.dialog.ConfirmDialog;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.DialogPositiveListener;
import com.oblafen.base.dialog.ProgressTipDialog;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.zwsh.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class AccountLogoffActivity extends BaseActivity {
    private final String TAG = AccountLogoffActivity.class.getSimpleName();
    private TextView tvTipTitle;
    private RadioGroup radiogroupReason;
    private View btnLogoff;

    private Disposable logoffDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_logoff);
        initView();
        initData();
    }

    public void initView() {
        setToolbarView(findViewById(R.id.toolbarView));
        tvTipTitle = findViewById(R.id.tvTipTitle);
        radiogroupReason = findViewById(R.id.radiogroupReason);
        btnLogoff = findViewById(R.id.btnLogoff);
    }

    public void initData() {
        // The tip title is a format string filled in with the logged-in account name.
        tvTipTitle.setText(String.format(getString(R.string.account_logoff_tip_title), AppManager.getUserInfo().getAccount()));
        radiogroupReason.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked reason enables the button, and nothing in this class disables it
                // again.
                btnLogoff.setEnabled(true);
            }
        });

        btnLogoff.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View view) {
                showLogoffConfirmDialog();
            }
        });
    }

    private void showLogoffConfirmDialog() {
        new ConfirmDialog.Builder(this)
                .setMessage("您确定要申请注销吗？")
                .setDialogPositiveListener(new DialogPositiveListener() {
                    @Override
                    public boolean onPositive() {
                        requestAccountLogoff();
                        return false;
                    }
                }).create()
                .show();
    }

    private void requestAccountLogoff() {
        // While a request is in flight, further taps do nothing. Once it completes or fails, the
        // disposable reports disposed and a new request is allowed.
        if (logoffDisposable != null && !logoffDisposable.isDisposed()) {
            return;
        }
        ProgressTipDialog progressTipDialog = showLoadingProgressTipDialog("正在注销…", new DialogBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                return true;
            }
        });
        logoffDisposable = HttpManager.logoff()
                .compose(bindToDestroy())
                .subscribeOn(SchedulersProvider.subscribeOnHttp())
                .flatMap(new Function<HttpResponse<String>, ObservableSource<HttpResponse<String>>>() {
                    @Override
                    public ObservableSource<HttpResponse<String>> apply(HttpResponse<String> response) throws Exception {
                        // A non-success response becomes an error carrying the server message, so
                        // it reaches the error consumer instead of the success path.
                        if (!response.isSucceed()) {
                            LogHelper.e(LogType.Other, TAG, "申请注销帐号失败：" + response.getMessage());
                            return Observable.error(new Throwable(response.getMessage()));
                        }
                        LogHelper.e(LogType.Other, TAG, "申请注销帐号成功：" + response.getMessage());
                        // Local data is cleared as soon as the server accepts, before the wait. It
                        // is gone even if the screen is destroyed during the 15 seconds.
                        AppManager.logoffClearData(AccountLogoffActivity.this);
                        // The same response is emitted again after 15 seconds, which keeps the
                        // progress dialog up for that long.
                        return Observable.timer(15, TimeUnit.SECONDS)
                                .map(new Function<Long, HttpResponse<String>>() {
                                    @Override
                                    public HttpResponse<String> apply(Long aLong) throws Exception {
                                        return response;
                                    }
                                });
                    }
                })
                // The wait above ends with the screen too.
                .compose(bindToDestroy())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpResponse<String>>() {
                    @Override
                    public void accept(HttpResponse<String> response) throws Exception {
                        // The dismiss listener is set before success() is called. As a result the
                        // login screen opens when the success dialog is dismissed, not straight
                        // away.
                        progressTipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                AppManager.startLoginActivity(AccountLogoffActivity.this, null);
                            }
                        });
                        progressTipDialog.success("注销成功");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // HttpError converts the throwable, including one built from a failed
                        // response, into the message shown in the dialog.
                        HttpError error = HttpError.handlException(throwable);
                        progressTipDialog.error(error.getErrorMessage());
                    }
                });
    }
}
