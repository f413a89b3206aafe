/*
 * Lets the logged-in user bind a new phone number in two server steps: request a verification code
 * for the new number, then submit the number together with the code. Both steps first run the same
 * local checks: the number is non-empty, differs from the current one and has a legal format. Once
 * the server accepts the code request, the code button becomes a 180-second countdown. Submitting
 * goes through a confirmation dialog. On success it updates the stored user info, logs out and
 * clears data, waits six seconds, and opens the login screen when the success dialog is dismissed.
 * Failures from either request show the message that HttpError derives from the throwable.
 */
package com.oblafen.zwsh.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.oblafen.base.AppManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.dialog.ConfirmDialog;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.DialogPositiveListener;
import com.oblafen.base.dialog.ProgressTipDialog;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.ApiException;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.PhoneFormatCheckUtils;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.view.ToolbarView;
import com.oblafen.zwsh.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class ChangePhoneActivity extends BaseActivity {

    private TextView tvSrcPhone;
    private EditText etNewPhone;
    private EditText etPhoneCheckCode;
    private TextView btnTimes;

    private TextView btnSubmit;

    /**
     * Holds the in-flight change request so that a second submission is refused while it is still
     * active.
     */
    private Disposable submitDisposable;
    /**
     * Kept so that repeated submit attempts do not stack a second confirmation dialog over a
     * visible one.
     */
    private ConfirmDialog submitConfirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_change_phone);
        initView();
        initClick();
    }

    private void initView() {
        ToolbarView toolbarView = findViewById(R.id.toolbarView);
        setToolbarView(toolbarView);
        tvSrcPhone = findViewById(R.id.tvSrcPhone);
        etNewPhone = findViewById(R.id.etNewPhone);
        etPhoneCheckCode = findViewById(R.id.etPhoneCheckCode);
        btnTimes = findViewById(R.id.btnTimes);
        btnSubmit = findViewById(R.id.btnSubmit);
    }

    private void initClick() {
        // The current number is shown only when the stored user info has one. Otherwise the field
        // keeps its layout text, and the equality checks below compare against that text.
        String phone = AppManager.getUserInfo().getPhone();
        if (phone != null) {
            tvSrcPhone.setText(phone);
        }
        btnTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPhone = etNewPhone.getText().toString().trim();
                if (TextUtils.isEmpty(newPhone)) {
                    ToastUtils.show("请输入新手机号");
                    return;
                }
                // Compares against the number shown on screen rather than reading the user info
                // again.
                String currentPhone = tvSrcPhone.getText().toString().trim();
                if (newPhone.equals(currentPhone)) {
                    ToastUtils.show("该手机号与当前绑定的手机号相同");
                    return;
                }
                if (!PhoneFormatCheckUtils.isPhoneLegal(newPhone)) {
                    ToastUtils.show("请输入正确的手机号");
                    return;
                }
                getCheckCode(newPhone);
            }
        });
        // The keyboard's done action submits just like the button. Returning false tells Android
        // the action was not consumed, so the default done handling still runs.
        etPhoneCheckCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clickSubmit();
                }
                return false;
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSubmit();
            }
        });
    }

    /**
     * Checks run in order: empty, same as current, illegal format, missing code. The first one
     * that fails shows a toast and stops. The number checks repeat those of the code button
     * because a user can type a code without requesting one from this screen.
     */
    private void clickSubmit() {
        String newPhone = etNewPhone.getText().toString().trim();
        if (TextUtils.isEmpty(newPhone)) {
            ToastUtils.show("请输入新手机号");
            return;
        }
        String currentPhone = tvSrcPhone.getText().toString().trim();
        if (newPhone.equals(currentPhone)) {
            ToastUtils.show("该手机号与当前绑定的手机号相同");
            return;
        }
        if (!PhoneFormatCheckUtils.isPhoneLegal(newPhone)) {
            ToastUtils.show("请输入正确的手机号");
            return;
        }
        String verCode = etPhoneCheckCode.getText().toString().trim();
        if (TextUtils.isEmpty(verCode)) {
            ToastUtils.show("请输入验证码");
            return;
        }
        showChangePhoneConfirmDialog(newPhone, verCode);
    }

    private void showChangePhoneConfirmDialog(String newPhone, String verCode) {
        // Ignores taps while the confirmation dialog is already showing.
        if (submitConfirmDialog != null && submitConfirmDialog.isShowing()) {
            return;
        }
        String message = "更换成功后将会退出当前登录，确定更换？";
        // Touching outside cannot dismiss the dialog, so only its buttons decide. The positive
        // button starts the change request with the values captured at tap time.
        submitConfirmDialog = new ConfirmDialog.Builder(this).setMessage(message).
                setCanceledOnTouchOutside(false).
                setDialogPositiveListener(new DialogPositiveListener() {
                    @Override
                    public boolean onPositive() {
                        submitChangePhone(newPhone, verCode);
                        return false;
                    }
                }).create();
        submitConfirmDialog.show();
    }

    private void getCheckCode(String newPhone) {
        // Disabled before the request is sent so that overlapping code requests cannot start.
        // doFinally is what re-enables it.
        btnTimes.setEnabled(false);
        // The request is bound to the activity's destruction, shows a progress dialog and runs on
        // the HTTP scheduler. A response that is not a success becomes an ApiException carrying
        // code 10005 and the server's message, which ends in the error consumer.
        HttpManager.userGetCode(newPhone)
                .compose(this.<HttpResponse<String>>bindToDestroy())
                .compose(this.<HttpResponse<String>>bindProgressDialog("正在获取验证码…", true))
                .subscribeOn(subscribeOnHttp())
                .flatMap(new Function<HttpResponse<String>, Observable<String>>() {
                    @Override
                    public Observable<String> apply(HttpResponse<String> httpResponse) throws Exception {
                        if (!httpResponse.isSucceed()) {
                            return
                                    Observable.error(new ApiException(10005, httpResponse.getMessage()));
                        }
                        // intervalRange emits 1 through 180, the first after one second and then
                        // one per second. Each value maps to 180 minus it, so the button reads
                        // "179秒后重试" after one second, down to "0秒后重试" at 180 seconds. The stream
                        // then completes.
                        return Observable.intervalRange(1, 180, 1, 1, TimeUnit.SECONDS)
                                .map(new Function<Long, String>() {
                                    @Override
                                    public String apply(Long aLong) throws Exception {
                                        return String.valueOf(180L - aLong);
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // doFinally runs on completion, error or disposal. Because it sits after
                        // observeOn, completion and error reach it on the main thread. The views
                        // are reset only if the activity still exists.
                        if (!isDestroyed()) {
                            btnTimes.setText("获取验证码");
                            btnTimes.setEnabled(true);
                        }
                    }
                })
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        btnTimes.setText(s + "秒后重试");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Turns any failure, network or ApiException, into a user-facing message.
                        HttpError httpError = HttpError.handlException(throwable);
                        ToastUtils.show(httpError.getErrorMessage());
                    }
                });
    }

    private void submitChangePhone(final String newPhone, final String verCode) {
        // Refuses while a previous submission is still running. A finished or failed subscription
        // reports itself disposed, so a retry after an error is allowed.
        if (submitDisposable != null && !submitDisposable.isDisposed()) {
            return;
        }
        final ProgressTipDialog tipDialog = showLoadingProgressTipDialog(
                "正在处理…", new DialogBackPressedListener() {
                    @Override
                    public boolean onBackPressed() {
                        return true;
                    }
                });
        // The code comes before the number in userChangePhone's arguments, the reverse of this
        // method's parameter order.
        submitDisposable = HttpManager.userChangePhone(verCode, newPhone)
                .compose(this.<HttpResponse<String>>bindToDestroy())
                .subscribeOn(SchedulersProvider.subscribeOnHttp())
                .flatMap(new Function<HttpResponse<String>, ObservableSource<HttpResponse<String>>>() {
                    @Override
                    public ObservableSource<HttpResponse<String>> apply(final HttpResponse<String> httpResponse)
                            throws Exception {
                        // A server-side failure becomes a plain Throwable carrying the server
                        // message, which the error consumer shows in the tip dialog.
                        if (!httpResponse.isSucceed()) {
                            return Observable.error(new Throwable(httpResponse.getMessage()));
                        }
                        // This runs on the HTTP scheduler before anything is shown. The stored
                        // phone is updated first, then the session is logged out and local data
                        // cleared, so the success path always ends logged out.
                        AppManager.resetUserInfoByChangePhone(newPhone);
                        AppManager.logoutClearData("更换手机号", ChangePhoneActivity.this);
                        // Re-emits the same response after six seconds, so the success message
                        // appears only once that wait ends.
                        return Observable.timer(6, TimeUnit.SECONDS)
                                .map(new Function<Long, HttpResponse<String>>() {
                                    @Override
                                    public HttpResponse<String> apply(Long aLong) throws Exception {
                                        return httpResponse;
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<HttpResponse<String>>() {
                               @Override
                               public void accept(HttpResponse<String> httpResponse) throws Exception {
                                   // The dismiss listener is set before success() is called, so
                                   // closing the success dialog leads to the login screen.
                                   tipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                       @Override
                                       public void onDismiss(DialogInterface dialog) {
                                           AppManager.startLoginActivity(ChangePhoneActivity.this, null);
                                       }
                                   });
                                   tipDialog.success("更换手机号成功");
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Errors are reported in the progress dialog itself. The
                                // subscription is then disposed, so the user can submit again.
                                HttpError httpError = HttpError.handlException(throwable);
                                tipDialog.error(httpError.getErrorMessage());
                            }
                        });
    }
}
