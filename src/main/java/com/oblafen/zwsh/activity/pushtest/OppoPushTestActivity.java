/*
 * Sends a test notification to one device token through the OPPO push service, following the same
 * flow as the Huawei test screen. The token comes in as the "token" extra, and a Send click runs
 * clickSent. sentNotify then chains an auth-token request with the push request and writes the raw
 * response or error message into tvResult. The auth token is obtained by signing the app key plus
 * the current time and is cached in authToken after the first success. Only notifications are
 * sent; choosing the message option just shows a toast.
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
import com.oblafen.base.http.utils.GsonUtils;
import com.oblafen.base.http.utils.Sha256Utils;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.view.BaseEditText;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.activity.pushtest.httprequestbean.OppoPushNotifyReq;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import org.json.JSONObject;

/**
 * OPPO推送测试
 */
public class OppoPushTestActivity extends PushTestActivity {

    //当前使用的appKey
    private static final String OPPO_APP_KEY = "YOUR_OPPO_APP_KEY";

    private BaseEditText etToken;

    private RadioButton rbtnNotify;
    private RadioButton rbtnMessage;
    private Button btnSent;

    private TextView tvResult;

    //当前推送鉴权
    private String authToken;

    /**
     * The "token" key must match the one initData reads.
     */
    public static void start(Context context, String token) {
        Intent intent = new Intent(context, OppoPushTestActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oppo_push_test);
        setToolbarView(findViewById(R.id.toolbarView));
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
        //接收上页面传递的参数
        Intent intent = getIntent();
        Bundle bundle = intent == null ? null : intent.getExtras();
        // No intent or no extras leaves the token empty instead of failing.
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
     * Requires a non-empty trimmed token. The notify path is gated by the base-class countdown,
     * e.g. 5 shows "5秒后再发送". The message path only reports that passthrough is unsupported and
     * sends nothing.
     */
    private void clickSent() {
        String token = etToken.getTextTrim();
        if (TextUtils.isEmpty(token)) {
            ToastUtils.show("Token不能为空");
            return;
        }
        if (rbtnNotify.isChecked()) {
            long countDown = getSendNotifyCountdown();
            if (countDown > 0) {
                ToastUtils.show(countDown + "秒后再发送");
                return;
            }
            sentNotify(token);
        } else if (rbtnMessage.isChecked()) {
            ToastUtils.show("暂不支持推送透传消息");
        }
    }

    /**
     * Fetches or reuses the auth token, then posts the notification JSON built from pushToken. On
     * success, on the main thread, the notify success time is recorded and the response shown; any
     * failure along the chain shows the error message instead.
     */
    private Disposable sentNotify(String pushToken) {
        return createGetAuthTokenObservable()
                .compose(this.bindToDestroy())   //绑定Activity销毁，自动管理订阅
                .compose(this.bindProgressDialog("正在发送…", true))  //绑定进度提示框，在onDestroy时自动处理
                .subscribeOn(SchedulersProvider.subscribeOnHttp())  //设置rxjava请求线程池
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String s) throws Exception {
                        String json = GsonUtils.toJsonString(new OppoPushNotifyReq(pushToken));
                        // Here s is the auth token emitted upstream, passed first to push together
                        // with the JSON string body.
                        return HttpManager.getOppoApi().push(s, json);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        updatePushNotifySucceedTime();
                        tvResult.setText(s);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        tvResult.setText(throwable.getMessage());
                    }
                });
    }

    /**
     * Returns the cached auth token when present. Otherwise the current millisecond time is
     * captured once as a string and used both inside the sign and as the timestamp parameter, so
     * the two always agree, e.g. app key K and time "1000" sign "K1000" and send "1000".
     */
    public Observable<String> createGetAuthTokenObservable() {
        if (!TextUtils.isEmpty(authToken)) {
            return Observable.just(authToken);
        }
        // Observable.just evaluates currentTimeMillis when this method is called, not when the
        // chain is later subscribed.
        return Observable.just(String.valueOf(System.currentTimeMillis()))
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String s) throws Exception {
                        //OPPO sign：appKey与时间戳拼接后做SHA256
                        String sign = Sha256Utils.encode(OPPO_APP_KEY + s);
                        return HttpManager.getOppoApi().getAuthToken(OPPO_APP_KEY, sign, s);
                    }
                })
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Exception {
                        JSONObject object;
                        try {
                            object = new JSONObject(s);
                        } catch (Exception e) {
                            throw e;
                        }
                        // optInt returns 0 when "code" is missing, so a reply without a code is
                        // treated like success and checked further below.
                        int code = object.optInt("code");
                        if (code != 0) {
                            // The whole response is used as the error text, so tvResult shows
                            // exactly what the server returned.
                            throw new Exception(s);
                        }

                        // The token sits in a nested object under "data"; a missing data field
                        // gives "", which fails to parse and errors the stream.
                        String data = object.optString("data");
                        try {
                            object = new JSONObject(data);
                        } catch (Exception e) {
                            throw e;
                        }
                        String token = object.optString("auth_token");
                        if (TextUtils.isEmpty(token)) {
                            throw new Exception(s);
                        }
                        // Cached on the first successful fetch and reused for all later sends from
                        // this activity instance; nothing here clears it.
                        authToken = token;
                        return authToken;
                    }
                });
    }
}
