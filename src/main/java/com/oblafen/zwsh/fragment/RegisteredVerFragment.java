/*
 * Collects a phone number, optionally requires an agreement checkbox, and asks the server whether
 * that number is already registered. newInstance stores the label, phone and checkbox flag as
 * arguments, which onViewCreated reads back to fill the views and show or hide the agreement row.
 * Both the Next button and the keyboard's done action go through clickNext. clickNext validates
 * the input, shows a progress dialog and runs one request at a time, tracked in submitDisposable.
 * If the host context implements Listener, it receives the phone and registration flag and may
 * return an error text for the dialog to show.
 */
package com.oblafen.zwsh.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.oblafen.base.activity.WebViewActivity;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.ProgressTipDialog;
import com.oblafen.base.fragment.BaseFragment;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.PhoneFormatCheckUtils;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.zwsh.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * 用户验证fragment
 *
 */
public class RegisteredVerFragment extends BaseFragment {
    private TextView tvLabel;
    private EditText etPhone;// 手机号
    private ViewGroup layoutPrivacy;

    private CheckBox chbPrivacy;
    private TextView tvPrivacy;

    private Button btnNext;// 验证用户按钮

    /**
     * Set only in onAttach, and only when the host context implements Listener; otherwise it stays
     * null and a successful check just dismisses the dialog without reporting the result.
     */
    private Listener mListener;
    /**
     * While this holds a request that has not finished or been disposed, clickNext ignores new
     * clicks; the dialog's back-press handler disposes it to abandon the request.
     */
    private Disposable submitDisposable;// 提交信息的订阅对象

    /**
     * The keys "title", "phone" and "showPrivacy" must match the ones read in onViewCreated, or
     * the views fall back to their defaults.
     */
    public static RegisteredVerFragment newInstance(String label, String phone, boolean showPrivacy) {
        RegisteredVerFragment fragment = new RegisteredVerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", label);
        bundle.putString("phone", phone);
        bundle.putBoolean("showPrivacy", showPrivacy);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener is not an error, because the instanceof check
        // avoids a ClassCastException.
        if (context instanceof Listener) {
            mListener = (Listener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registered_ver, container, false);
        tvLabel = view.findViewById(R.id.tvLabel);
        etPhone = view.findViewById(R.id.etPhone);
        layoutPrivacy = view.findViewById(R.id.layoutPrivacy);
        chbPrivacy = view.findViewById(R.id.chbPrivacy);
        tvPrivacy = view.findViewById(R.id.tvPrivacy);
        btnNext = view.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {// 点击“下一步”按钮
            @Override
            public void onClick(View v) {
                clickNext();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Defaults apply when no arguments were set: an empty label and phone, and the agreement
        // row hidden.
        String labelText = "", phoneText = "";
        boolean showPrivacy = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            labelText = bundle.getString("title");
            phoneText = bundle.getString("phone");
            showPrivacy = bundle.getBoolean("showPrivacy");
        }
        // 填充标题和手机号
        tvLabel.setText(labelText);
        etPhone.setText(phoneText);
        // Puts the cursor after a prefilled number so typing continues at its end; the try guards
        // against setSelection throwing when the field holds less text than phoneText.
        if (!TextUtils.isEmpty(phoneText)) {
            try {
                etPhone.setSelection(phoneText.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        etPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {// IME键盘“完成”按键监听事件
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {//点击"完成"按钮
                    clickNext();
                }
                // Returning false keeps the keyboard's default handling of the action after
                // clickNext has run.
                return false;// 不消耗事件
            }
        });
        // clickNext checks this same visibility to decide whether the checkbox is required, so a
        // hidden row means agreement is never enforced.
        layoutPrivacy.setVisibility(showPrivacy ? View.VISIBLE : View.GONE);// 是否显示隐私政策勾选
        // Builds the text "服务协议和隐私政策". Each linked part gets a ClickableSpan that opens
        // WebViewActivity with its own title and page, plus a color span covering the same range.
        SpannableStringBuilder content = new SpannableStringBuilder();
        SpannableString part1 = new SpannableString("服务协议");//添加可点击文字"服务协议"
        part1.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 跳转到《服务协议》界面
                WebViewActivity.startWithUrl(getContext(), "用户服务协议", false,
                        "http://agreements.example/agr/zw_user_proto.html?v2.1");
            }
        }, 0, part1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //添加显示文字“服务协议”颜色
        part1.setSpan(new ForegroundColorSpan(Color.parseColor("#699CD1")), 0, part1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.append(part1);
        content.append("和");
        SpannableString part2 = new SpannableString("隐私政策");//添加可点击文字"隐私政策"
        part2.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 跳转到《隐私政策》界面
                WebViewActivity.startWithUrl(getContext(), "隐私政策", false,
                        "http://agreements.example/agr/zw_privacy.html?v2.1");
            }
        }, 0, part2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        part2.setSpan(new ForegroundColorSpan(Color.parseColor("#699CD1")), 0, part2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.append(part2);
        // Without LinkMovementMethod the TextView does not send taps to the ClickableSpans, so the
        // links would not respond.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setText(content);
    }

    /**
     * 点击“下一步”按钮
     */
    public void clickNext() {
        // Trimmed so surrounding spaces do not fail the format check; the trimmed value is also
        // what is sent and passed to the listener.
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show("请输入手机号");
            return;
        }
        if (!PhoneFormatCheckUtils.isPhoneLegal(phone)) {
            ToastUtils.show("请输入正确的手机号");
            return;
        }
        // The checkbox matters only while the agreement row is visible.
        if (layoutPrivacy.getVisibility() == View.VISIBLE && !chbPrivacy.isChecked()) {// 显示隐私政策且未勾选
            ToastUtils.show("请阅读并同意服务协和隐私政策");
            return;
        }
        // 防止重复点击
        if (submitDisposable != null && !submitDisposable.isDisposed()) {
            // Once the previous request has ended or been disposed, isDisposed returns true and a
            // new click may submit again.
            return;
        }
        // The dialog created here is used by both callbacks below, which either dismiss it or turn
        // it into an error display.
        final ProgressTipDialog progressTipDialog = showLoadingProgressTipDialog("正在验证…", new DialogBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                if (submitDisposable != null && !submitDisposable.isDisposed()) {// 终止提交订阅
                    submitDisposable.dispose();
                }
                return false;
            }
        });// 显示提示进度框
        // 提交数据
        submitDisposable = HttpManager.userCheckRegister(phone).compose(this.<HttpResponse<String>>bindToDestroy())
                .compose(SchedulersProvider.<HttpResponse<String>>httpToMain())
                .subscribe(new Consumer<HttpResponse<String>>() {
                    @Override
                    public void accept(HttpResponse<String> httpResponse) throws Exception {
                        int resultcode = httpResponse.getResultcode();
                        // Only result codes 1 and 2 count as an answer. Code 2 is passed to the
                        // listener as isRegistered = true, and any other code shows the server
                        // message.
                        if (httpResponse.isHttpSucceed() && !httpResponse.isServerException()
                                && (resultcode == 1 || resultcode == 2)) {
                            String errorMsg = null;
                            if (mListener != null) {
                                // For example, result code 2 calls onVerificationFinished(phone,
                                // true) and code 1 calls it with false.
                                errorMsg = mListener.onVerificationFinished(phone, resultcode == 2);
                            }
                            // A non-null text from the listener keeps the dialog up as an error;
                            // null means the listener accepted the result and the dialog just
                            // closes.
                            if (errorMsg != null) {
                                progressTipDialog.error(errorMsg);
                            } else {
                                progressTipDialog.dismiss();
                            }
                        } else {
                            progressTipDialog.error(httpResponse.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Request failures such as network or parse errors are converted by
                        // HttpError into a message and shown in the same dialog.
                        HttpError error = HttpError.handlException(throwable);
                        progressTipDialog.error(error.getErrorMessage());
                    }
                });
    }


    /**
     * 验证存在通知方法
     */
    public interface Listener {
        /**
         * 验证存在结束
         * @param phone 手机号
         * @return null-没有错误需要提示，如果有错误需要提示直接返回提示的内容，将会在进度窗口显示该错误信息
         */
        String onVerificationFinished(String phone, boolean isRegistered);
    }
}
