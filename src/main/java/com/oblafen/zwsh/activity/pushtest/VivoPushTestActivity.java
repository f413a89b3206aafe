/*
 * Screen that sends a test notification to one device token through the vivo push API; the message
 * option only shows a not-supported toast. Sending chains two requests in one Rx stream:
 * createGetAuthTokenObservable fetches an auth token with a signed request or reuses the cached
 * vivoAuthToken, and sentNotify's flatMap posts the notification with it. Success restarts the
 * notify countdown inherited from PushTestActivity, and the response or error text goes to
 * tvResult.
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
import com.oblafen.base.utils.MD5Utils;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.base.view.BaseEditText;
import com.oblafen.base.view.ToolbarView;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.activity.pushtest.httprequestbean.VivoPushNotifyReq;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class VivoPushTestActivity extends PushTestActivity {

    private BaseEditText etToken;
    private RadioButton rbtnNotify;
    private RadioButton rbtnMessage;
    private Button btnSent;
    private TextView tvResult;

    /**
     * Auth token from the first successful token request, reused for later sends while this
     * activity instance lives; nothing here clears it.
     */
    private String vivoAuthToken;

    public static void start(Context context, String token) {
        Intent intent = new Intent(context, VivoPushTestActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vivo_push_test);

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
     * Only the notification branch can send; choosing the message button shows a toast saying
     * pass-through messages are not supported yet.
     */
    private void clickSent() {
        String token = etToken.getTextTrim();
        if (TextUtils.isEmpty(token)) {
            ToastUtils.show("Token不能为空");
            return;
        }

        if (rbtnNotify.isChecked()) {
            // Reads the inherited notify countdown, whose static time is also set by notification
            // sends from the Xiaomi screen.
            long interval = getSendNotifyCountdown();
            if (interval > 0) {
                ToastUtils.show(interval + "秒后再发送");
            } else {
                sentNotify(token);
            }

        } else if (rbtnMessage.isChecked()) {
            ToastUtils.show("暂不支持推送透传消息");
        }
    }

    /**
     * The token stream starts on the HTTP scheduler, flatMap builds the notification body and
     * posts it with the auth token, and results are observed on the main thread. A failure in
     * either request reaches the error consumer, and the countdown restarts only after the push
     * itself succeeds.
     */
    private Disposable sentNotify(final String token) {
        return createGetAuthTokenObservable()
                .compose(bindToDestroy())
                .compose(bindProgressDialog("正在发送…", true))
                .subscribeOn(SchedulersProvider.subscribeOnHttp())
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String authToken) throws Exception {
                        // token is the device token captured from clickSent, while authToken comes
                        // from the previous step.
                        String json = GsonUtils.toJsonString(new VivoPushNotifyReq(token));
                        MediaType mediaType = MediaType.get("application/json");
                        RequestBody requestBody = RequestBody.create(mediaType, json);
                        return HttpManager.getVivoApi().push(authToken, requestBody);
                    }
                })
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
     * Returns the cached token at once when present; otherwise it builds a signed access-token
     * request from the current time and maps the JSON reply to the token, caching it on success.
     */
    public Observable<String> createGetAuthTokenObservable() {
        if (!TextUtils.isEmpty(vivoAuthToken)) {
            return Observable.just(vivoAuthToken);
        }
        // The timestamp is taken when the stream is built, while the request body is made inside
        // flatMap on the subscribing scheduler.
        return Observable.just(System.currentTimeMillis())
                .flatMap(new Function<Long, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(Long timestamp) throws Exception {
                        JSONObject paramJson = new JSONObject();
                        paramJson.put("appId", "YOUR_VIVO_APP_ID");
                        paramJson.put("appKey", "YOUR_VIVO_APP_KEY");
                        paramJson.put("timestamp", timestamp);
                        // sign = md5(appId + appKey + timestamp)
                        paramJson.put("sign", MD5Utils.digest(("YOUR_VIVO_APP_ID" + "YOUR_VIVO_APP_KEY" + timestamp).trim()).toLowerCase());

                        MediaType mediaType = MediaType.get("application/json");
                        RequestBody requestBody = RequestBody.create(mediaType, paramJson.toString());

                        return HttpManager.getVivoApi().getAccessToken(requestBody);
                    }
                })
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String result) throws Exception {
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(result);
                        } catch (Exception e) {
                            throw e;
                        }

                        // getString throws if "result" is absent, and any value other than "0" is
                        // raised with the whole reply as the message, so tvResult shows the
                        // server's answer.
                        if (!TextUtils.equals("0", jsonObject.getString("result"))) {
                            throw new Exception(result);
                        }
                        String token = jsonObject.optString("authToken");
                        // An empty authToken also counts as failure, so no empty value is ever
                        // cached.
                        if (TextUtils.isEmpty(token)) {
                            throw new Exception(result);
                        }
                        // Cached before returning, so later sends skip the token request.
                        vivoAuthToken = token;
                        return token;
                    }
                });
    }
}
