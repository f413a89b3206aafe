/*
 * Screen for changing the account password. The submit button or the Done key on the confirm field
 * runs clickSubmit, which checks the three trimmed inputs in a fixed order and stops with a toast
 * at the first failure. Only when every check passes does changePassword send MD5 hashes of the
 * new and old passwords through HttpManager.userReset, while a progress dialog reports the
 * server's message or error. The field submitDisposable holds the running request: a second submit
 * is ignored while it is active, and a back press on the dialog cancels it. On success the
 * activity finishes once the dialog closes.
 */
package com.oblafen.zwsh.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.ProgressTipDialog;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.KeyboardUtils;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.websocket.uitls.Md5Util;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * 修改密码
 */
public class ChangePwdActivity extends BaseActivity {
    private EditText etSrcPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    private Button btnSubmit;
    /**
     * Holds the pending reset request; non-null and not disposed means a request is still running.
     */
    private Disposable submitDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_change_pwd);
        initView();
        initClick();
    }

    private void initView() {
        setToolbarView(findViewById(R.id.toolbarView));

        etSrcPassword = findViewById(R.id.et_src_password);
        etNewPassword = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        btnSubmit = findViewById(R.id.btnSubmit);
    }

    private void initClick() {
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSubmit();
            }
        });
        etConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits. Returning false leaves the event unconsumed, so
                // the keyboard's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    clickSubmit();
                }
                return false;
            }
        });
    }

    private void clickSubmit() {
        KeyboardUtils.hideKeyboard(this, etConfirmPassword);

        String srcPassword = etSrcPassword.getText().toString().trim();
        if (TextUtils.isEmpty(srcPassword)) {
            ToastUtils.show("请输入原密码");
            return;
        }

        String newPassword = etNewPassword.getText().toString().trim();
        if (TextUtils.isEmpty(newPassword)) {
            ToastUtils.show("请输入新密码");
            return;
        }

        // Length is counted after trim, so "abc12 " becomes five characters and is rejected.
        if (newPassword.length() < 6 || newPassword.length() > 12) {
            ToastUtils.show("密码输入为6~12位");
            return;
        }

        if (srcPassword.equals(newPassword)) {
            ToastUtils.show("输入的新密码和原密码相同");
            return;
        }

        boolean isNumberPsw = false;//是否含有数字
        boolean isLetterPsw = false;//是否含有英文字母
        // Each character sets at most one flag. Character.isLetter also accepts non-Latin letters,
        // so "密码1234" counts as containing letters. For example "abc123" sets both flags and
        // passes, while "abcdef" leaves isNumberPsw false.
        for (int i = 0; i < newPassword.length(); i++) {
            char c = newPassword.charAt(i);
            if (Character.isDigit(c)) {
                isNumberPsw = true;
            } else if (Character.isLetter(c)) {
                isLetterPsw = true;
            }
        }

        if (!isNumberPsw || !isLetterPsw) {
            ToastUtils.show("密码必须含有字母和数字");
            return;
        }

        // The confirm field is checked only after the new password passes every rule, so a confirm
        // error is never reported ahead of an earlier problem.
        String confirmPassword = etConfirmPassword.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPassword)) {
            ToastUtils.show("请输入确认密码");
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            ToastUtils.show("登录新密码和确认密码不一致");
            return;
        }

        changePassword(srcPassword, newPassword);
    }

    private void changePassword(String srcPassword, String newPassword) {
        // Ignores the tap while a previous request is still active, which prevents a double
        // submission.
        if (submitDisposable != null && !submitDisposable.isDisposed()) {
            return;
        }

        ProgressTipDialog progressTipDialog = showLoadingProgressTipDialog("正在处理…", new DialogBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                if (submitDisposable != null && !submitDisposable.isDisposed()) {
                    submitDisposable.dispose();
                }
                return false;
            }
        });
        // Both passwords are sent as lowercase MD5 hex strings, the new password first and the
        // original second.
        submitDisposable = HttpManager.userReset(Md5Util.encrypt(newPassword).toLowerCase(),
                Md5Util.encrypt(srcPassword).toLowerCase())
                .compose(bindToDestroy())
                .compose(SchedulersProvider.httpToMain())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Skips touching the button once the activity has been destroyed.
                        if (!isDestroyed()) {
                            btnSubmit.setEnabled(true);
                        }
                    }
                }).subscribe(new Consumer<HttpResponse<String>>() {
                    @Override
                    public void accept(HttpResponse<String> response) throws Exception {
                        if (!response.isSucceed()) {
                            progressTipDialog.error(response.getMessage());
                        } else {
                            // The listener is set before success() so that closing the success
                            // dialog also closes this screen. Failures leave the screen open for
                            // another try.
                            progressTipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });

                            progressTipDialog.success("修改成功");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network and parsing failures are turned into a message by HttpError and
                        // shown in the same dialog.
                        HttpError httpError = HttpError.handlException(throwable);
                        progressTipDialog.error(httpError.getErrorMessage());
                    }
                });
    }
}
