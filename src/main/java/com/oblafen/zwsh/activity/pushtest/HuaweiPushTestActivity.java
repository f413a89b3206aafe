/*
 * Lets a tester send a test push to one device token through the Huawei push service, as either a
 * notification or a passthrough message picked by two radio buttons. The token arrives as the
 * "token" extra from start and stays editable in etToken. A Send click runs clickSent, which
 * checks the input and the base-class countdown and then calls sentNotify or sentMessage. Each of
 * those chains an access-token request with the push request and writes the raw response or error
 * text into tvResult. The access token is cached in huaweiAccessToken after the first successful
 * fetch, so later sends skip the token request.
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
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.view.BaseEditText;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.activity.pushtest.httprequestbean.HuaweiPushMessageReq;
import com.oblafen.zwsh.activity.pushtest.httprequestbean.HuaweiPushNotifyReq;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class HuaweiPushTestActivity extends PushTestActivity {

    //当前华为推送通道使用的appid
    private static final String HUAWEI_APPID = "YOUR_HUAWEI_APP_ID";

    private BaseEditText etToken;

    private RadioButton rbtnNotify;
    private RadioButton rbtnMessage;
    private Button btnSent;

    private TextView tvResult;

    /**
     * Cached authorization value in the form "token_type access_token", set inside
     * createGetHuaweiAccessTokenObservable on first success; while non-empty it is reused for
     * every later send, and nothing in this class clears it.
     */
    private String huaweiAccessToken;

    /**
     * Entry point used by the push info screen; the token goes under the "token" key that initData
     * reads back, so both places must use the same key.
     */
    public static void start(Context context, String token) {
        Intent intent = new Intent(context, HuaweiPushTestActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huawei_push_test);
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
        // A missing intent or missing extras both leave the token empty, so the field starts blank
        // rather than failing.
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
     * The trimmed token must be non-empty, then the checked radio button picks the notify or
     * message path, each gated by its own countdown from the base class; if neither button is
     * checked, nothing is sent.
     */
    private void clickSent() {
        String token = etToken.getTextTrim();
        if (TextUtils.isEmpty(token)) {
            ToastUtils.show("Token不能为空");
            return;
        }
        if (rbtnNotify.isChecked()) {
            // A positive countdown blocks the send and is reported in seconds, e.g. 12 shows
            // "12秒后再发送"; only zero or less lets the send proceed.
            long countDown = getSendNotifyCountdown();
            if (countDown > 0) {
                ToastUtils.show(countDown + "秒后再发送");
                return;
            }
            sentNotify(token);
        } else if (rbtnMessage.isChecked()) {
            long countDown = getSendMessageCountdown();
            if (countDown > 0) {
                ToastUtils.show(countDown + "秒后再发送");
                return;
            }
            sentMessage(token);
        }
    }

    /**
     * Obtains an access token (cached or fetched), builds the notification body from pushToken and
     * posts it, then on the main thread records the success time and shows the response. A failure
     * in the token fetch, the JSON parsing or the push call ends in the error consumer, which
     * shows only throwable.getMessage().
     */
    private Disposable sentNotify(String pushToken) {
        return createGetHuaweiAccessTokenObservable()
                .compose(this.bindToDestroy())   //绑定Activity销毁，自动管理订阅
                .compose(this.bindProgressDialog("正在发送…", true))  //绑定进度提示框，在onDestroy时自动处理
                .subscribeOn(SchedulersProvider.subscribeOnHttp())  //设置rxjava请求线程池
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String accessToken) throws Exception {
                        String json = GsonUtils.toJsonString(new HuaweiPushNotifyReq(pushToken));
                        // flatMap chains the push after the token, so the push request is made
                        // only once a token has been emitted, and it receives that combined "type
                        // token" string.
                        return createHuaweiPushObservable(accessToken, json);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // The notify success time is recorded only here, on success; the error
                        // path records nothing.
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
     * Same pipeline as sentNotify but with HuaweiPushMessageReq as the body, and it updates the
     * message success time, which matches the separate getSendMessageCountdown check in clickSent.
     */
    private Disposable sentMessage(String pushToken) {
        return createGetHuaweiAccessTokenObservable()
                .compose(this.bindToDestroy())   //绑定Activity销毁，自动管理订阅
                .compose(this.bindProgressDialog("正在发送…", true))  //绑定进度提示框，在onDestroy时自动处理
                .subscribeOn(SchedulersProvider.subscribeOnHttp())  //设置rxjava请求线程池
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String accessToken) throws Exception {
                        String json = GsonUtils.toJsonString(new HuaweiPushMessageReq(pushToken));
                        return createHuaweiPushObservable(accessToken, json);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        updatePushMessageSucceedTime();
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
     * Returns the cached value at once when present; otherwise it requests a client_credentials
     * token and parses the JSON reply. Both access_token and token_type must be non-empty or the
     * stream errors with a short message. On success they are joined with a space, e.g. token_type
     * "Bearer" and access_token "abc" give "Bearer abc", which is cached and emitted.
     */
    public Observable<String> createGetHuaweiAccessTokenObservable() {
        if (!TextUtils.isEmpty(huaweiAccessToken)) {
            return Observable.just(huaweiAccessToken);
        }
        return HttpManager.getHuaweiApi()
                .getAccessToken("https://oauth-login.cloud.huawei.com/oauth2/v3/token",
                        "client_credentials", HUAWEI_APPID, "")
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) throws Exception {
                        JSONObject object;
                        try {
                            // A body that is not valid JSON throws here and reaches the
                            // subscriber's error handler unchanged.
                            object = new JSONObject(s);
                        } catch (Exception e) {
                            throw e;
                        }
                        // optString returns "" for a missing key, so an absent field falls into
                        // the isEmpty check below instead of throwing.
                        String token = object.optString("access_token");
                        if (TextUtils.isEmpty(token)) {
                            throw new Exception("accesstoken is null");
                        }
                        String type = object.optString("token_type");
                        if (TextUtils.isEmpty(type)) {
                            throw new Exception("tokentype is null");
                        }
                        // Written as a side effect inside map, so the cache is filled only when a
                        // subscriber actually runs the chain and the reply passes both checks.
                        huaweiAccessToken = type + " " + token;
                        return huaweiAccessToken;
                    }
                });
    }

    //请求推送接口
    private Observable<String> createHuaweiPushObservable(String token, String json) {
        // Wraps the serialized request as an application/json body; the app id and the combined
        // token are passed alongside it to the push call.
        RequestBody requestBody = RequestBody.create(
                MediaType.get("application/json"), json);
        return HttpManager.getHuaweiApi().push(HUAWEI_APPID, token, requestBody);
    }

}
