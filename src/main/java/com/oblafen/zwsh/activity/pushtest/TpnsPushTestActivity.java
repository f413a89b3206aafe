/*
 * Screen that sends a test push to one device token through the TPNS API, as a notification or as
 * a message chosen by radio button. onCreate wires the views and prefills the token, and a click
 * runs clickSent, which checks the token and the wait time. sentNotify or sentMessage then posts a
 * JSON body through createTpnsPushObservable. Success restarts the matching 30-second countdown,
 * and the response text or error message is shown in tvResult. The countdown state lives in this
 * class's own static fields.
 */
package com.oblafen.zwsh.activity.pushtest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.huawei.hms.common.util.Base64Utils;
import com.oblafen.base.http.HttpManager;
import com.oblafen.base.http.utils.GsonUtils;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.view.BaseEditText;
import com.oblafen.base.view.ToolbarView;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.activity.pushtest.httprequestbean.TpnsPushMessageReq;
import com.oblafen.zwsh.activity.pushtest.httprequestbean.TpnsPushNotifyReq;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class TpnsPushTestActivity extends PushTestActivity {

    private final long MAX_PUSH_INTERVAL_NOTIFY = 30 * 1000;

    private final long MAX_PUSH_INTERVAL_MESSAGE = 30 * 1000;

    /**
     * These static send times belong to this class and are read and written by the overriding
     * methods below, so this screen's countdowns stay apart from the ones PushTestActivity holds
     * for its other subclasses.
     */
    private static long lastPushNotifyTime;

    private static long lastPushMessageTime;

    private BaseEditText etToken;
    private RadioButton rbtnNotify;
    private RadioButton rbtnMessage;
    private Button btnSent;
    private TextView tvResult;
    private TextView tvMessage;

    /**
     * Opens the screen with the token prefilled; the token travels as the "token" extra that
     * initData reads back.
     */
    public static void start(Context context, String token) {
        Intent intent = new Intent(context, TpnsPushTestActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tpns_push_test);

        ToolbarView toolbarView = findViewById(R.id.toolbarView);
        setToolbarView(toolbarView);

        initView();
        initData();
    }

    private void initView() {
        etToken = findViewById(R.id.etToken);
        rbtnNotify = findViewById(R.id.rbtnNotify);
        rbtnMessage = findViewById(R.id.rbtnMessage);
        btnSent = findViewById(R.id.btnSent);
        tvResult = findViewById(R.id.tvResult);
        tvMessage = findViewById(R.id.tvMessage);
    }

    private void initData() {
        Intent intent = getIntent();
        Bundle bundle = intent == null ? null : intent.getExtras();
        // A missing intent or missing extras leave the field empty instead of failing, and the
        // user can then type a token.
        String token = bundle == null ? "" : bundle.getString("token");

        etToken.setText(token);

        btnSent.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                clickSent();
            }
        });
    }

    /**
     * Stops with a toast on an empty trimmed token, then routes by the checked radio button. Each
     * branch asks for its own countdown and sends only when it is 0; otherwise it toasts the
     * seconds left. If neither button is checked, nothing happens.
     */
    private void clickSent() {
        String token = etToken.getTextTrim();
        if (TextUtils.isEmpty(token)) {
            ToastUtils.show("Token不能为空");
            return;
        }

        if (rbtnNotify.isChecked()) {
            long interval = getSendNotifyCountdown();
            if (interval > 0) {
                ToastUtils.show(interval + "秒后再发送");
            } else {
                sentNotify(token);
            }

        } else if (rbtnMessage.isChecked()) {
            long interval = getSendMessageCountdown();
            if (interval > 0) {
                ToastUtils.show(interval + "秒后再发送");
            } else {
                sentMessage(token);
            }
        }
    }

    /**
     * Serializes the notification bean to JSON and posts it on the HTTP scheduler, handling the
     * result on the main thread. Only a successful response restarts the notify countdown; an
     * error only shows its message, so the user may retry at once.
     */
    private Disposable sentNotify(String token) {
        String json = GsonUtils.toJsonString(new TpnsPushNotifyReq(token));
        return createTpnsPushObservable(json)
                .compose(bindToDestroy())
                .compose(bindProgressDialog("正在发送…", true))
                .subscribeOn(SchedulersProvider.subscribeOnHttp())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Exception {
                        updatePushNotifySucceedTime();
                        tvResult.setText(result);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        tvResult.setText(throwable.getMessage());
                    }
                });
    }

    /**
     * Same pipeline as sentNotify, but with the message bean and the message countdown.
     */
    private Disposable sentMessage(String token) {
        String json = GsonUtils.toJsonString(new TpnsPushMessageReq(token));
        return createTpnsPushObservable(json)
                .compose(bindToDestroy())
                .compose(bindProgressDialog("正在发送…", true))
                .subscribeOn(SchedulersProvider.subscribeOnHttp())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Exception {
                        updatePushMessageSucceedTime();
                        tvResult.setText(result);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        tvResult.setText(throwable.getMessage());
                    }
                });
    }

    /**
     * Builds the JSON body and a Basic Authorization value from the Base64 of the access id
     * followed by a colon, then hands both to the TPNS API's push call.
     */
    private Observable<String> createTpnsPushObservable(String json) {
        MediaType mediaType = MediaType.get("application/json");
        RequestBody requestBody = RequestBody.create(mediaType, json);

        // Basic auth credentials: "accessId:"
        String token = "";
        try {
            token = Base64Utils.encode(("YOUR_TPNS_ACCESS_ID" + ":").getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return HttpManager.getTpnsApi()
                .push("Basic " + token, requestBody);
    }

    /**
     * Overrides point at this class's static fields, so the inherited timestamps are not touched
     * from this screen.
     */
    public void updatePushNotifySucceedTime() {
        lastPushNotifyTime = SystemClock.elapsedRealtime();
    }

    public void updatePushMessageSucceedTime() {
        lastPushMessageTime = SystemClock.elapsedRealtime();
    }

    public long getSendNotifyCountdown() {
        if (lastPushNotifyTime <= 0) {
            return 0;
        }
        long interval =  MAX_PUSH_INTERVAL_NOTIFY - (SystemClock.elapsedRealtime() - lastPushNotifyTime);
        // Same arithmetic as in PushTestActivity: 30000 ms minus the time elapsed since the last
        // success, truncated to whole seconds, and 0 once it goes negative.
        return interval >= 0 ? interval / 1000 : 0;
    }

    public long getSendMessageCountdown() {
        if (lastPushMessageTime <= 0) {
            return 0;
        }
        long interval =  MAX_PUSH_INTERVAL_MESSAGE - (SystemClock.elapsedRealtime() - lastPushMessageTime);
        return interval >= 0 ? interval / 1000 : 0;
    }
}
