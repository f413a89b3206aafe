/*
 * Screen that sends a test push to one registration id through the Xiaomi push API, as a
 * call-invitation notification or as a pass-through message. clickSent checks the token and the
 * inherited countdown, then sentNotify or sentMessage fills a parameter map and posts it. The
 * request runs on the HTTP scheduler, and the result or error text is shown in tvResult on the
 * main thread. Success restarts the matching countdown, which is static in PushTestActivity and so
 * shared with other screens that use the inherited methods.
 */
package com.oblafen.zwsh.activity.pushtest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oblafen.base.http.HttpManager;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.utils.Utils;
import com.oblafen.base.view.BaseEditText;
import com.oblafen.base.view.ToolbarView;
import com.oblafen.zwsh.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class XiaomiPushTestActivity extends PushTestActivity {

    private BaseEditText etToken;
    private RadioButton rbtnNotify;
    private RadioButton rbtnMessage;
    private Button btnSent;
    private TextView tvResult;

    public static void start(Context context, String token) {
        Intent intent = new Intent(context, XiaomiPushTestActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiaomi_push_test);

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
    }

    private void initData() {
        Intent intent = getIntent();
        Bundle bundle = intent == null ? null : intent.getExtras();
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
     * An empty token stops with a toast; otherwise the checked radio button picks the request, and
     * a countdown above 0 shows the seconds left instead of sending.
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
     * Builds the notification request as a key-value map that is handed to the Xiaomi API's push
     * call together with the "key=" authorization string.
     */
    private Disposable sentNotify(String token) {
        Map<String, Object> paramsMap = new HashMap<>();

        // Filled from getPackageName() at call time, like the sound URI below, so it follows the
        // package the app is built under.
        paramsMap.put("restricted_package_name", getPackageName());

        // Set to 0 here and to 1 in sentMessage.
        paramsMap.put("pass_through", 0);

        paramsMap.put("title", "音视频通话邀请通知");

        // The description is the app_name string resource followed by text saying it invites you
        // to a call.
        paramsMap.put("description", Utils.getString(R.string.app_name) + "邀请您通话");

        paramsMap.put("notify_type", -1);

        paramsMap.put("time_to_live", 60000);

        paramsMap.put("notify_id", 1024);

        // Points through an android.resource URI at the call_incoming_ring file in res/raw, which
        // must exist in the app for the URI to resolve.
        paramsMap.put("extra.sound_uri", "android.resource://" + getPackageName() + "/raw/call_incoming_ring");

        paramsMap.put("extra.notify_foreground", "1");

        paramsMap.put("extra.notify_effect", "2");

        // The S. entries are string extras carried by the intent; their values are fixed, so every
        // test push carries the same call details.
        paramsMap.put("extra.intent_uri", "intent://com.oblafen.zwsh/callincoming?#Intent;scheme=callpush;launchFlags=0x4000000;"
                + "S.callid=T1619142074393;"
                + "S.communityname=%E9%82%BB%E5%A5%BD%E7%A4%BE%E5%8C%BA;"
                + "S.usersno=20210423;"
                + "S.name=%E6%89%8B%E5%8A%A8%E6%8E%A8%E9%80%81%E9%80%9A%E8%AF%9D%E9%82%80%E8%AF%B7%E6%B6%88%E6%81%AF;"
                + "S.time=20210423094114393;"
                + "S.deviceno=094114;"
                + "end");

        paramsMap.put("extra.only_send_once", "1");

        // The trimmed token from the field, already checked as non-empty in clickSent.
        paramsMap.put("registration_id", token);

        paramsMap.put("extra.channel_id", "channel_id_incoming_call");

        // Only the success consumer updates the notify time, so a failed send leaves the countdown
        // untouched and can be retried at once.
        return HttpManager.getXiaomiApi()
                .push("key=", paramsMap)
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
     * Pass-through variant with the same call and threading as sentNotify. It sends an empty
     * payload, omits the sound, effect and intent keys, and on success restarts the message
     * countdown instead.
     */
    private Disposable sentMessage(String token) {
        Map<String, Object> paramsMap = new HashMap<>();

        paramsMap.put("payload", "");

        paramsMap.put("restricted_package_name", getPackageName());

        // 1 here, against 0 in sentNotify.
        paramsMap.put("pass_through", 1);

        paramsMap.put("title", "音视频通话邀请通知");

        paramsMap.put("description", Utils.getString(R.string.app_name) + "邀请您通话");

        paramsMap.put("time_to_live", 60000);

        paramsMap.put("extra.only_send_once", "1");

        paramsMap.put("registration_id", token);

        paramsMap.put("extra.pushValidateOnly", true);

        return HttpManager.getXiaomiApi()
                .push("key=", paramsMap)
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
}
