/*
 * Builds and caches the Retrofit service interfaces the app talks to, and wraps each call to its
 * own platform server in a request envelope. Each service lives in a volatile static field that
 * its getter fills on first use with double-checked locking on the class object, so all six
 * getters share one lock. The platform service uses its own converter, its own client and a base
 * URL read from PlatformConfig, while the five push-vendor services share the generic converter
 * and client and use fixed base URLs. Each request method builds a request bean, often with the
 * current user's token from AppManager, places it in a BaseReqBody and returns the Observable
 * produced by the platform service.
 */
package com.oblafen.base.http;

import com.oblafen.base.AppManager;
import com.oblafen.base.constant.PlatformConfig;
import com.oblafen.base.http.api.HuaweiApi;
import com.oblafen.base.http.api.OppoApi;
import com.oblafen.base.http.api.PlatformApi;
import com.oblafen.base.http.api.TpnsApi;
import com.oblafen.base.http.api.VivoApi;
import com.oblafen.base.http.api.XiaomiApi;
import com.oblafen.base.http.converter.ConverterFactory;
import com.oblafen.base.http.converter.PlatformConverterFactory;
import com.oblafen.base.http.requestbean.AddBackInfoReq;
import com.oblafen.base.http.requestbean.AgreeAndRejectCallReq;
import com.oblafen.base.http.requestbean.ArgeeCallResp;
import com.oblafen.base.http.requestbean.ChangePwdReq;
import com.oblafen.base.http.requestbean.CloseCallReq;
import com.oblafen.base.http.requestbean.FeedbackDetailListReq;
import com.oblafen.base.http.requestbean.FeedbackListReq;
import com.oblafen.base.http.requestbean.FeedbackReq;
import com.oblafen.base.http.requestbean.GetVersionReq;
import com.oblafen.base.http.requestbean.LogoutReq;
import com.oblafen.base.http.requestbean.PhoneReq;
import com.oblafen.base.http.requestbean.PushTokenReq;
import com.oblafen.base.http.requestbean.UserChangePhoneReq;
import com.oblafen.base.http.requestbean.UserLogInReq;
import com.oblafen.base.http.requestbean.UserResetReq;
import com.oblafen.base.http.requestbody.BaseReqBody;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.responsedata.GetVersionResp;
import com.oblafen.base.http.responsedata.UserLogInResp;
import com.oblafen.base.http.utils.OkHttpClientUtils;
import com.oblafen.base.utils.DeviceHelper;

import io.reactivex.Observable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class HttpManager {
    /**
     * Null until getPlatformApi or initializatePlatformApi builds it; volatile so a thread that
     * skips the lock in the getter sees a fully built service, not a partly published reference.
     */
    private static volatile PlatformApi platformApi;

    /**
     * Each vendor service field starts null and is set once by its getter; nothing here resets it.
     */
    private static volatile HuaweiApi huaweiApi;

    private static volatile XiaomiApi xiaomiApi;

    private static volatile OppoApi oppoApi;

    private static volatile VivoApi vivoApi;

    private static volatile TpnsApi tpnsApi;

    /**
     * Generic client shared by the five vendor services; the platform service uses
     * getPlatformHttpRequestClient instead.
     */
    public static OkHttpClient getHttpRequestClient() {
        return OkHttpClientUtils.getHttpRequestClient();
    }

    /**
     * Builds the platform service unconditionally and replaces any cached one, reading the base
     * URL from PlatformConfig at this moment, so calling it again picks up a changed URL. It takes
     * no lock itself. HttpUrl.parse returns null for a malformed URL and Retrofit's baseUrl
     * rejects null, as well as a URL whose path does not end in a slash, so such a URL makes this
     * method throw.
     */
    public static void initializatePlatformApi() throws Exception {
        //初始化平台服务器接口
        platformApi = new Retrofit.Builder()
                .addConverterFactory(PlatformConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(HttpUrl.parse(PlatformConfig.getPlatformUrl()))
                .client(OkHttpClientUtils.getPlatformHttpRequestClient())
                .build()
                .create(PlatformApi.class);
    }

    /**
     * Double-checked lazy creation: the outer null check avoids the lock once the service exists,
     * and the inner check stops two threads that both saw null from building it twice.
     */
    public static PlatformApi getPlatformApi() {
        if (platformApi == null) {
            synchronized (HttpManager.class) {
                if (platformApi == null) {
                    try {
                        initializatePlatformApi();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        }
        return platformApi;
    }

    /**
     * Same lazy pattern as getPlatformApi but built inline, so a builder exception reaches the
     * caller instead of being caught. The base URL ends in a slash, as Retrofit requires for
     * resolving relative endpoint paths.
     */
    public static HuaweiApi getHuaweiApi() {
        if (huaweiApi == null) {
            synchronized (HttpManager.class) {
                if (huaweiApi == null) {
                    huaweiApi = new Retrofit.Builder()
                            .addConverterFactory(ConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .client(HttpManager.getHttpRequestClient())
                            .baseUrl("https://push-api.cloud.huawei.com/")
                            .build()
                            .create(HuaweiApi.class);
                }
            }
        }
        return huaweiApi;
    }

    /**
     * Same construction as getHuaweiApi with only the base URL changed; the same holds for the
     * Oppo, Vivo and TPNS getters below.
     */
    public static XiaomiApi getXiaomiApi() {
        if (xiaomiApi == null) {
            synchronized (HttpManager.class) {
                if (xiaomiApi == null) {
                    xiaomiApi = new Retrofit.Builder()
                            .addConverterFactory(ConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .client(HttpManager.getHttpRequestClient())
                            .baseUrl("https://api.xmpush.xiaomi.com/")
                            .build()
                            .create(XiaomiApi.class);
                }
            }
        }
        return xiaomiApi;
    }

    public static OppoApi getOppoApi() {
        if (oppoApi == null) {
            synchronized (HttpManager.class) {
                if (oppoApi == null) {
                    oppoApi = new Retrofit.Builder()
                            .addConverterFactory(ConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .client(HttpManager.getHttpRequestClient())
                            .baseUrl("https://api.push.oppomobile.com/")
                            .build()
                            .create(OppoApi.class);

                }
            }
        }
        return oppoApi;

    }

    public static VivoApi getVivoApi() {
        if (vivoApi == null) {
            synchronized (HttpManager.class) {
                if (vivoApi == null) {
                    vivoApi = new Retrofit.Builder()
                            .addConverterFactory(ConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .client(HttpManager.getHttpRequestClient())
                            .baseUrl("https://api-push.vivo.com.cn/")
                            .build()
                            .create(VivoApi.class);
                }
            }
        }
        return vivoApi;
    }

    public static TpnsApi getTpnsApi() {
        if (tpnsApi == null) {
            synchronized (HttpManager.class) {
                if (tpnsApi == null) {
                    tpnsApi = new Retrofit.Builder()
                            .addConverterFactory(ConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .client(HttpManager.getHttpRequestClient())
                            .baseUrl("https://api.tpns.tencent.com/")
                            .build()
                            .create(TpnsApi.class);
                }
            }
        }
        return tpnsApi;

    }

    /**
     * Takes the user token as an argument rather than reading it from AppManager like most methods
     * here. deviceToken goes into the bean's token field and phoneBrand into phonebrand; the brand
     * token and TPNS token are sent in the same request.
     */
    public static Observable<HttpResponse<String>> sendPushTokenToServer(String userToken, String userno, String phone, String phoneBrand, String deviceToken, String brandType,String brandToken,String tpnsToken) {
        PushTokenReq pushTokenReq = new PushTokenReq();
        pushTokenReq.setUserToken(userToken);
        pushTokenReq.setUserno(userno);
        pushTokenReq.setPhone(phone);
        pushTokenReq.setToken(deviceToken);
        pushTokenReq.setPhonebrand(phoneBrand);
        pushTokenReq.setBrandType(brandType);
        pushTokenReq.setBrandToken(brandToken);
        pushTokenReq.setTpnsToken(tpnsToken);
        BaseReqBody<PushTokenReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(pushTokenReq);
        // The bean is built now, but the Observable from Retrofit's RxJava2 adapter sends nothing
        // until subscribed, and each new subscription sends the request again.
        return getPlatformApi().sendRegTokenToServer(bodyBase);
    }

    /**
     * The token is read when this method runs, not at subscription, and getUserInfo must return
     * non-null here. The bean constructor takes callId before deviceNo, the reverse of this
     * method's parameter order.
     */
    public static Observable<HttpResponse<ArgeeCallResp>> sendAgreeCallReq(String deviceNo, String callId, String userData) {
        String token = AppManager.getUserInfo().getToken();
        AgreeAndRejectCallReq agreeCallReq = new AgreeAndRejectCallReq(token, callId, deviceNo, userData);

        BaseReqBody<AgreeAndRejectCallReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(agreeCallReq);
        return getPlatformApi().sendAgreeCallReq(bodyBase);
    }

    /**
     * Sends the same bean type as sendAgreeCallReq to a different endpoint and expects a plain
     * String result instead of ArgeeCallResp.
     */
    public static Observable<HttpResponse<String>> sendRejectCallReq(String deviceNo, String callId, String userData) {
        String token = AppManager.getUserInfo().getToken();
        AgreeAndRejectCallReq agreeCallReq = new AgreeAndRejectCallReq(token, callId, deviceNo, userData);

        BaseReqBody<AgreeAndRejectCallReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(agreeCallReq);
        return getPlatformApi().sendRejectCallReq(bodyBase);
    }
    /**
     * Builds the JSON text by hand and sends it as a String payload, so the data field carries
     * JSON text rather than a bean like the other methods. With org.json, putting a null value
     * removes the key, so a null callId leaves callid out of the text. The user info is fetched
     * twice, once for the token and once for the user id.
     */
    public static Observable<HttpResponse<String>> confirmCallValid(String callId, String deviceno) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("callid",callId);
            jsonObject.put("deviceno",deviceno);
            jsonObject.put("token",AppManager.getUserInfo().getToken());
            jsonObject.put("userno",AppManager.getUserInfo().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        BaseReqBody<String> bodyBase = new BaseReqBody<>();
        bodyBase.setData(jsonObject.toString());
        return getPlatformApi().confirmCallValid(bodyBase);
    }
    /**
     * reason is passed last, after userData; the constructor again orders callId before deviceNo.
     */
    public static Observable<HttpResponse<String>> sendCloseCallReq(String deviceNo, String callId, String userData, String reason) {
        String token = AppManager.getUserInfo().getToken();
        CloseCallReq closeCallReq = new CloseCallReq(token, callId, deviceNo, userData, reason);

        BaseReqBody<CloseCallReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(closeCallReq);
        return getPlatformApi().sendCloseCallReq(bodyBase);
    }

    public static Observable<HttpResponse<UserLogInResp>> userLogin(String account, String password) {

        // Sends no stored token; the third field is DeviceHelper's brand number as a decimal
        // string, so a brand number of 3 is sent as "3".
        UserLogInReq loginReq = new UserLogInReq(account, password, String.valueOf(DeviceHelper.getBrandNumber()));
        BaseReqBody<UserLogInReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(loginReq);

        return getPlatformApi().userLogin(bodyBase);
    }

    /**
     * Sends only the phone number; userCheckRegister sends the same PhoneReq shape to a different
     * endpoint.
     */
    public static Observable<HttpResponse<String>> userGetCode(String phone) {

        PhoneReq phoneReq = new PhoneReq(phone);
        BaseReqBody<PhoneReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(phoneReq);

        return getPlatformApi().userGetCode(bodyBase);
    }

    /**
     * Reuses ChangePwdReq, the same four-field bean userChangePwd sends; only the endpoint
     * differs, so a change to that bean affects both calls.
     */
    public static Observable<HttpResponse<String>> userRegister(String account, String password, String repassword, String authcode) {
        ChangePwdReq changePwdReq = new ChangePwdReq(account, password, repassword, authcode);
        BaseReqBody<ChangePwdReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(changePwdReq);

        return getPlatformApi().userRegister(bodyBase);
    }

    public static Observable<HttpResponse<String>> userChangePwd(String account, String password, String repassword, String authcode) {

        ChangePwdReq changePwdReq = new ChangePwdReq(account, password, repassword, authcode);
        BaseReqBody<ChangePwdReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(changePwdReq);

        return getPlatformApi().userChangePwd(bodyBase);
    }

    public static Observable<HttpResponse<String>> userCheckRegister(String phone) {

        PhoneReq phoneReq = new PhoneReq(phone);
        BaseReqBody<PhoneReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(phoneReq);

        return getPlatformApi().userCheckRegister(bodyBase);
    }

    /**
     * The new password comes first in both this signature and the bean constructor; both are
     * Strings, so swapped arguments at a call site compile without complaint.
     */
    public static Observable<HttpResponse<String>> userReset(String newPassword, String oldPassword) {
        String token = AppManager.getUserInfo().getToken();
        UserResetReq resetReq = new UserResetReq(token, newPassword, oldPassword);
        BaseReqBody<UserResetReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(resetReq);

        return getPlatformApi().userReset(bodyBase);
    }

    /**
     * The bean takes the token first, then authcode and phone in the same order as these
     * parameters.
     */
    public static Observable<HttpResponse<String>> userChangePhone(String authcode, String phone) {
        String token = AppManager.getUserInfo().getToken();
        UserChangePhoneReq request = new UserChangePhoneReq(token, authcode, phone);
        BaseReqBody<UserChangePhoneReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(request);
        return getPlatformApi().userChangePhone(bodyBase);
    }

    /**
     * Token-only request; the list comes back as a raw String that the caller must parse.
     */
    public static Observable<HttpResponse<String>> userFeedbackList() {
        String token = AppManager.getUserInfo().getToken();
        FeedbackListReq request = new FeedbackListReq(token);
        BaseReqBody<FeedbackListReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(request);
        return getPlatformApi().userFeedbackList(bodyBase);
    }

    public static Observable<HttpResponse<String>> userFeedback(String content) {
        String token = AppManager.getUserInfo().getToken();
        FeedbackReq request = new FeedbackReq(token, content);
        BaseReqBody<FeedbackReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(request);
        return getPlatformApi().userFeedback(bodyBase);
    }

    /**
     * Constructor order is token, feedbackId, content, matching the parameter order after the
     * token.
     */
    public static Observable<HttpResponse<String>> addBackInfo(String feedbackId, String content) {
        String token = AppManager.getUserInfo().getToken();
        AddBackInfoReq request = new AddBackInfoReq(token, feedbackId, content);
        BaseReqBody<AddBackInfoReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(request);
        return getPlatformApi().addBackInfo(bodyBase);
    }

    public static Observable<HttpResponse<String>> feedbackDetailList(String feedbackId) {
        String token = AppManager.getUserInfo().getToken();
        FeedbackDetailListReq request = new FeedbackDetailListReq(token, feedbackId);
        BaseReqBody<FeedbackDetailListReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(request);
        return getPlatformApi().feedbackDetailList(bodyBase);
    }
    /**
     * One of only three calls here with a typed result; the platform service's converter produces
     * GetVersionResp rather than a raw String.
     */
    public static Observable<HttpResponse<GetVersionResp>> getVersion() {
        String token = AppManager.getUserInfo().getToken();
        GetVersionReq req = new GetVersionReq(token);
        BaseReqBody<GetVersionReq> body = new BaseReqBody<>();
        body.setData(req);
        return getPlatformApi().getVersion(body);
    }
    /**
     * logout and logoff send an identical LogoutReq holding only the token; they differ only in
     * the platform endpoint they call.
     */
    public static Observable<HttpResponse<String>> logout() {
        LogoutReq request = new LogoutReq(AppManager.getUserInfo().getToken());
        BaseReqBody<LogoutReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(request);
        return getPlatformApi().logout(bodyBase);
    }
    public static Observable<HttpResponse<String>> logoff() {
        LogoutReq request = new LogoutReq(AppManager.getUserInfo().getToken());
        BaseReqBody<LogoutReq> bodyBase = new BaseReqBody<>();
        bodyBase.setData(request);
        return getPlatformApi().logoff(bodyBase);
    }

}
