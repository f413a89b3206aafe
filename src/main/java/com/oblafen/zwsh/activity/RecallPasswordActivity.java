/*
 * Runs the password-reset flow in two steps inside one fragment container. RegisteredVerFragment
 * checks the phone first, then ResetPasswordFragment collects the code and new password. Both
 * fragments call back into this activity through their Listener interfaces, and each callback
 * either swaps the fragment or sends the request. submitDisposable blocks a second request while
 * one is running, and a back press on the loading dialog cancels it. On success the phone goes
 * back to the caller as a RESULT_OK extra, under the same "phone" key used to start the screen.
 */
package com.oblafen.zwsh.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.ProgressTipDialog;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.fragment.RegisteredVerFragment;
import com.oblafen.zwsh.fragment.ResetPasswordFragment;
import com.oblafen.zwsh.websocket.uitls.Md5Util;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * 找回密码
 */
public class RecallPasswordActivity extends BaseActivity implements RegisteredVerFragment.Listener, ResetPasswordFragment.Listener {

    /**
     * The phone is stored under the "phone" key, which initData reads to prefill the verification
     * step; the caller receives the answer in onActivityResult under requestCode.
     */
    public static void startActivityForResult(Activity activity, String phone, int requestCode) {
        Intent intent = new Intent(activity, RecallPasswordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvity_recall_password);
        setToolbarView(findViewById(R.id.toolbarView));
        // 重建时 FragmentManager 已恢复当前步骤
        if (savedInstanceState == null)
            initData(getIntent());
    }

    private void initData(Intent intent) {
        // A missing intent, missing extras or missing key all fall back to an empty phone; the
        // false flag is what differs from the registration screen, which passes true.
        Bundle bundle = intent == null ? null : intent.getExtras();
        replaceFragment(RegisteredVerFragment.newInstance("重置密码", bundle != null ? bundle.getString("phone") : "", false));
    }

    @Nullable
    @Override
    public String onVerificationFinished(String phone, boolean isRegistered) {
        // A non-null return is the message handed back to the verification fragment, and no swap
        // happens; null means the number is registered and the reset fragment has already replaced
        // the verification step.
        if (!isRegistered) {
            return "该手机号未注册";
        }
        replaceFragment(ResetPasswordFragment.newInstance(phone));
        return null;
    }

    private Disposable submitDisposable;

    @Override
    public void onSubmitResetPassword(final String phone, final String verCode, final String password) {
        // An undisposed subscription means a request is still running, so repeated submits are
        // ignored until it finishes, fails or is cancelled.
        if (submitDisposable != null && !submitDisposable.isDisposed()) {
            return;
        }
        final ProgressTipDialog progressTipDialog = showLoadingProgressTipDialog("正在处理…", new DialogBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                // Disposing drops the pending result, so neither consumer below runs for it and
                // the screen stays open for another attempt.
                if (submitDisposable != null && !submitDisposable.isDisposed()) {
                    submitDisposable.dispose();
                }
                return false;
            }
        });
        // The same encrypted, lowercased password fills both password arguments; bindToDestroy
        // ends the request together with this activity, and httpToMain sets the schedulers before
        // both consumers update the dialog.
        submitDisposable = HttpManager.userChangePwd(phone, Md5Util.encrypt(password).toLowerCase(), Md5Util.encrypt(password).toLowerCase(), verCode)
                .compose(bindToDestroy()).compose(SchedulersProvider.<HttpResponse<String>>httpToMain()).subscribe(new Consumer<HttpResponse<String>>() {
                    @Override
                    public void accept(HttpResponse<String> response) throws Exception {
                        // A response that arrived but reports failure shows the server message in
                        // the dialog and leaves the form open for another try.
                        if (!response.isSucceed()) {
                            progressTipDialog.error(response.getMessage());
                        } else {
                            // The listener is set before success() so that closing the success
                            // dialog, not the response itself, returns the phone and finishes the
                            // activity.
                            progressTipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("phone", phone);
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                            progressTipDialog.success("重置成功");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any thrown error is mapped through HttpError to a displayable message,
                        // and the user stays on the form.
                        HttpError httpError = HttpError.handlException(throwable);
                        progressTipDialog.error(httpError.getErrorMessage());
                    }
                });
    }

    /**
     * Replaces the current step synchronously; commitNowAllowingStateLoss still runs after state
     * is saved, and any exception is only printed, leaving the previous fragment in place.
     */
    private void replaceFragment(Fragment fragment) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment).commitNowAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
