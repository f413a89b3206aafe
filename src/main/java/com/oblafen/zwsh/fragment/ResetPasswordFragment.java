/*
 * Shows the phone number passed as an argument, requests a verification code for it with a
 * 180-second countdown on the button, and checks the new password before handing phone, code and
 * password to the host's Listener. tvPhone is read back both when the code is requested and on
 * submit, so the argument set by newInstance is the only source of the number. Submission either
 * goes through the Done key on the confirm field or the submit button; this fragment makes no
 * reset request itself.
 */
package com.oblafen.zwsh.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.oblafen.base.fragment.BaseFragment;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.ApiException;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.utils.KeyboardUtils;
import com.oblafen.base.utils.PhoneFormatCheckUtils;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.zwsh.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 * 重置密码fragment
 *
 */
public class ResetPasswordFragment extends BaseFragment {
    private TextView tvPhone;// 手机号
    private EditText etNewPwd;// 新密码
    private EditText etConfirmPwd;//确认密码

    private EditText etCheckCode;// 验证码
    private TextView btnGetCheckCode;// 获取验证码按钮
    private TextView btnSubmit;// 提交信息按钮

    /**
     * Assigned in onAttach only when the host implements Listener; while null, clickSubmit still
     * validates but submits nothing.
     */
    private Listener mListener;

    /**
     * The "phone" key must match the one read in onViewCreated.
     */
    public static ResetPasswordFragment newInstance(String phone) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            mListener = (Listener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);
        tvPhone = view.findViewById(R.id.tvPhone);
        etNewPwd = view.findViewById(R.id.etNewPwd);
        etConfirmPwd = view.findViewById(R.id.etConfirmPwd);

        etCheckCode = view.findViewById(R.id.etCheckCode);
        btnGetCheckCode = view.findViewById(R.id.btnGetCheckCode);
        btnGetCheckCode.setOnClickListener(new View.OnClickListener() {// 点击“获取验证码”按钮
            @Override
            public void onClick(View v) {
                clickGetCheckCode();
            }
        });
        btnSubmit = view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {// 点击“提交信息”按钮
            @Override
            public void onClick(View v) {
                clickSubmit();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments tvPhone stays empty, so clickGetCheckCode fails the format check
            // and clickSubmit sends whatever tvPhone shows.
            String phone = bundle.getString("phone");
            tvPhone.setText(phone);
        }
        etConfirmPwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {// IME键盘“完成”按键监听事件
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {//点击"完成"按钮
                    clickSubmit();
                }
                return false;// 不消耗事件
            }
        });
    }

    /**
     * 点击“获取验证码”按钮
     */
    public void clickGetCheckCode() {
        // The number comes from tvPhone rather than an input field, so users cannot change it on
        // this screen.
        String phone = tvPhone.getText().toString().trim();
        if (!PhoneFormatCheckUtils.isPhoneLegal(phone)) {
            ToastUtils.show("请输入正确的手机号");
            return;
        }
        // Disabled before the request so repeated taps cannot start overlapping countdowns;
        // doFinally turns it back on when the chain ends.
        btnGetCheckCode.setEnabled(false);
        HttpManager.userGetCode(phone).compose(this.<HttpResponse<String>>bindToDestroy())
                .compose(this.<HttpResponse<String>>bindProgressDialog("正在获取验证码…", true))// 绑定对话框
                .subscribeOn(subscribeOnHttp())// 请求线程
                .flatMap(new Function<HttpResponse<String>, Observable<String>>() {// 请求成功后开始180秒倒计时
                    @Override
                    public Observable<String> apply(HttpResponse<String> httpResponse) throws Exception {
                        if (httpResponse.isSucceed()) {
                            // intervalRange(1, 180, 1, 1, SECONDS) emits 1 through 180, one per
                            // second, starting after one second; 180 - n turns these into 179 down
                            // to 0, so the button shows "179秒后重试" first and "0秒后重试" last before
                            // completing.
                            return Observable.intervalRange(1, 180, 1, 1, TimeUnit.SECONDS).map(new Function<Long, String>() {
                                @Override
                                public String apply(Long aLong) throws Exception {
                                    return String.valueOf(180 - aLong);
                                }
                            });
                        } else {
                            return Observable.error(new ApiException(10005, httpResponse.getMessage()));
                        }
                    }
                })
                .compose(this.<String>bindToDestroy())// 倒计时随界面结束
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {// 结束后恢复按钮
                        if (!isDestroyed()) {
                            btnGetCheckCode.setText("获取验证码");
                            btnGetCheckCode.setEnabled(true);
                        }
                    }
                })
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String seconds) throws Exception {
                        btnGetCheckCode.setText(seconds+"秒后重试");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Covers both request failures and the ApiException raised in flatMap for
                        // an unsuccessful response.
                        HttpError error = HttpError.handlException(throwable);
                        ToastUtils.show(error.getErrorMessage());
                    }
                });
    }

    /**
     * 点击“提交信息”按钮
     */
    public void clickSubmit() {
        // 隐藏键盘
        KeyboardUtils.hideKeyboard(getContext(), etCheckCode);
        // The keyboard is hidden before any check, so it closes even when validation fails.
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            ToastUtils.show("请输入新密码");
            return;
        }
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            ToastUtils.show("请输入确认密码");
            return;
        }
        // 检查密码
        if (!newPwd.equals(confirmPwd)) {
            ToastUtils.show("输入新密码和确认密码不一致");
            return;
        }
        // Checked after equality on the trimmed text, with 6 to 12 characters allowed; for
        // example, "abc12" has 5 and is rejected.
        if (newPwd.length() < 6 || newPwd.length() > 12) {
            ToastUtils.show("密码输入为6~12位");
            return;
        }
        // Characters that are neither digits nor letters are ignored, so "abc123!" passes.
        // Character.isLetter also accepts non-Latin letters, so "密码1234" counts as having a
        // letter.
        boolean hasNumberic = false;
        boolean hasLetter = false;
        for (int i = 0; i < newPwd.length(); i++) {
            char a = newPwd.charAt(i);
            if (Character.isDigit(a)) {
                hasNumberic = true;
            } else if (Character.isLetter(a)) {
                hasLetter = true;
            }
        }
        if (!hasNumberic || !hasLetter) {
            ToastUtils.show("密码必须含有字母和数字");
            return;
        }

        // The code is only checked for being non-empty; the listener receives it as typed,
        // trimmed.
        String checkCode = etCheckCode.getText().toString().trim();
        if (TextUtils.isEmpty(checkCode)) {
            ToastUtils.show("请输入验证码");
            return;
        }
        if (mListener != null) {
            String phone = tvPhone.getText().toString().trim();
            mListener.onSubmitResetPassword(phone, checkCode, newPwd);
        }
    }

    /**
     * 重置密码提交回调
     */
    public interface Listener {
        /**
         * The host receives the trimmed phone, code and new password and is responsible for the
         * actual reset.
         */
        void onSubmitResetPassword(String phone, String checkCode, String newPassword);
    }
}
