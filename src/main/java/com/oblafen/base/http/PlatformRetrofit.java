/*
 * Builds and holds the Retrofit proxy for the platform API, and falls back to an implementation
 * that fails every call. Call initializatePlatformApi first: it checks the base URL and adds a
 * trailing slash if needed. On success it builds the proxy over the shared OkHttpClient; on
 * failure it records the reason in ERROR_API. getPlatformApi then returns either the real proxy or
 * ERROR_API, whose methods return error streams matching the recorded reason, so callers receive a
 * failed stream rather than null.
 */
package com.oblafen.base.http;

import android.text.TextUtils;
import android.util.Log;

import com.oblafen.base.constant.PlatformConstant;
import com.oblafen.base.http.Interceptor.PlatformHeaderInterceptor;
import com.oblafen.base.http.Interceptor.RequestEncryptInterceptor;
import com.oblafen.base.http.api.PlatformApi;
import com.oblafen.base.http.converter.PlatformConverterFactory;
import com.oblafen.base.http.exception.RetrofitException;
import com.oblafen.base.http.https.SafeHostnameVerifier;

import com.oblafen.base.http.requestbean.AddBackInfoReq;
import com.oblafen.base.http.requestbean.AgreeAndRejectCallReq;
import com.oblafen.base.http.requestbean.ChangePwdReq;
import com.oblafen.base.http.requestbean.CloseCallReq;
import com.oblafen.base.http.requestbean.CloseTalkReq;
import com.oblafen.base.http.requestbean.FeedbackDetailListReq;
import com.oblafen.base.http.requestbean.FeedbackListReq;
import com.oblafen.base.http.requestbean.FeedbackReq;
import com.oblafen.base.http.requestbean.GetVersionReq;
import com.oblafen.base.http.requestbean.GetVersionResp;
import com.oblafen.base.http.requestbean.LogoutReq;
import com.oblafen.base.http.requestbean.PhoneReq;
import com.oblafen.base.http.requestbean.PushTokenReq;
import com.oblafen.base.http.requestbean.UserChangePhoneReq;
import com.oblafen.base.http.requestbean.UserLogInReq;
import com.oblafen.base.http.requestbean.UserLogInResp;
import com.oblafen.base.http.requestbean.UserResetReq;
import com.oblafen.base.http.requestbody.BaseReqBody;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.utils.HttpLogUtils;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class PlatformRetrofit {

    /**
     * Null until initializatePlatformApi succeeds; isInitialized and getPlatformApi both decide by
     * whether this is null.
     */
    private PlatformApi platformApi;

    /**
     * Every request shares this client. It has 10-second DNS, connect, read and write limits,
     * retries on connection failure, and keeps at most one idle connection alive for 30 seconds.
     * Interceptors run in the order added: headers, then encryption, then logging, so the logger
     * sees the request after the first two have changed it.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .dns(new TtimeoutDns(10, TimeUnit.SECONDS))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .hostnameVerifier(new SafeHostnameVerifier())
        .addInterceptor(new PlatformHeaderInterceptor())
        .addInterceptor(new RequestEncryptInterceptor())
        .addInterceptor(HttpLogUtils.getHttpLoggingInterceptor())
        .connectionPool(new ConnectionPool(1, 30, TimeUnit.SECONDS))
        .build();

    /**
     * Copied from PlatformConstant when the instance is constructed; initializatePlatformApi reads
     * only this copy.
     */
    private final String BASE_URL = PlatformConstant.platformUrl;

    /**
     * Returns true only when the proxy was built. On any false return, platformApi keeps whatever
     * value it had before, and ERROR_API holds the reason for the failure.
     */
    public boolean initializatePlatformApi() {
        String httpBaseUrl = BASE_URL;
        if (TextUtils.isEmpty(httpBaseUrl)) {
            ERROR_API.setErrorType(ApiErrorType.URL_EMPTY);
            return false;
        }
        // Retrofit resolves endpoint paths relative to the base, so a base ending in /api must
        // become /api/. Without the slash, a relative path would replace the api segment instead
        // of going under it.
        if (!httpBaseUrl.endsWith("/")) {
            httpBaseUrl = httpBaseUrl + "/";
        }
        HttpUrl httpUrl;
        // Any exception thrown while parsing is logged and then reported the same way as a null
        // result.
        try {
            httpUrl = HttpUrl.parse(httpBaseUrl);
        } catch (Exception e) {
            Log.d("HTTP", "Platform base url parse exception：" + e.getMessage());
            ERROR_API.setErrorType(ApiErrorType.INVALID_URL);
            return false;
        }
        // HttpUrl.parse returns null for a malformed url
        if (httpUrl == null) {
            ERROR_API.setErrorType(ApiErrorType.INVALID_URL);
            return false;
        }
        // A repeated successful call replaces the proxy but keeps the same OkHttpClient, so the
        // connection pool and interceptors stay shared across proxies.
        platformApi = new Retrofit.Builder()
                .addConverterFactory(PlatformConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(httpUrl)
                .client(okHttpClient)
                .build()
                .create(PlatformApi.class);
        return true;
    }

    public boolean isInitialized() {
        return (platformApi != null);
    }

    public PlatformApi getPlatformApi() {
        // Never returns null. Before a successful initialization, callers get ERROR_API, and
        // subscribing to any of its calls delivers the recorded error through onError.
        return (platformApi != null) ? platformApi : ERROR_API;
    }

    private enum ApiErrorType {
        UNINITIALIZED, URL_EMPTY, INVALID_URL
    }

    /**
     * Implements every PlatformApi method by returning an error stream. The three throwables are
     * built once from RetrofitException messages and then reused, so each failed call of a given
     * kind emits the same Throwable instance.
     */
    private class PlatformErrorApi implements PlatformApi {

        private final Throwable UNINITIALIZED_THROWABLE = new Throwable(RetrofitException.create(2102).getMessage());
        private final Throwable URL_EMPTY_THROWABLE = new Throwable(RetrofitException.create(2103).getMessage());
        private final Throwable INVALID_URL_THROWABLE = new Throwable(RetrofitException.create(2104).getMessage());

        /**
         * Starts as UNINITIALIZED, so a call made before initializatePlatformApi reports that
         * state. Only the failure paths of initializatePlatformApi change this value.
         */
        private ApiErrorType apiErrorType = ApiErrorType.UNINITIALIZED;

        private void setErrorType(ApiErrorType apiErrorType) {
            this.apiErrorType = apiErrorType;
        }

        /**
         * Picks the throwable for the recorded reason; a null reason is treated the same as
         * UNINITIALIZED.
         */
        private <T> Observable<T> getErrorObservable() {
            if ((apiErrorType == null) || (apiErrorType == ApiErrorType.UNINITIALIZED)) {
                return Observable.error(UNINITIALIZED_THROWABLE);
            } else if (apiErrorType == ApiErrorType.URL_EMPTY) {
                return Observable.error(URL_EMPTY_THROWABLE);
            } else if (apiErrorType == ApiErrorType.INVALID_URL) {
                return Observable.error(INVALID_URL_THROWABLE);
            } else {
                return Observable.error(INVALID_URL_THROWABLE);
            }
        }

        /**
         * Applies the same reason-to-throwable mapping as getErrorObservable, but for methods that
         * return a Single.
         */
        private <T> Single<T> getErrorSingle() {
            if ((apiErrorType == null) || (apiErrorType == ApiErrorType.UNINITIALIZED)) {
                return Single.error(UNINITIALIZED_THROWABLE);
            } else if (apiErrorType == ApiErrorType.URL_EMPTY) {
                return Single.error(URL_EMPTY_THROWABLE);
            } else if (apiErrorType == ApiErrorType.INVALID_URL) {
                return Single.error(INVALID_URL_THROWABLE);
            } else {
                return Single.error(INVALID_URL_THROWABLE);
            }
        }

        /**
         * Each override ignores its request body. The generic type is inferred from the declared
         * return type, so one helper serves every response type, including UserLogInResp and
         * GetVersionResp.
         */
        @Override
        public Observable<HttpResponse<String>> sendRegTokenToServer(BaseReqBody<PushTokenReq> bodyData) {
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> sendAgreeCallReq(BaseReqBody<AgreeAndRejectCallReq> bodyData) {
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> sendRejectCallReq(BaseReqBody<AgreeAndRejectCallReq> bodyData) {
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> sendCloseCallReq(BaseReqBody<CloseCallReq> bodyData) {
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> closeTalk(BaseReqBody<CloseTalkReq> bodyData) {
            return getErrorObservable();
        }
        @Override
        public Observable<HttpResponse<UserLogInResp>> userLogin(BaseReqBody<UserLogInReq> bodyData) {
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> userGetCode(BaseReqBody<PhoneReq> bodyData) {
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> userRegister(BaseReqBody<ChangePwdReq> bodyData){
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> userChangePwd(BaseReqBody<ChangePwdReq> bodyData){
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> userCheckRegister(BaseReqBody<PhoneReq> bodyData) {
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> userReset(BaseReqBody<UserResetReq> bodyData) {
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> userChangePhone(BaseReqBody<UserChangePhoneReq> bodyData) {
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> userFeedbackList(BaseReqBody<FeedbackListReq> bodyData) {
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> userFeedback(BaseReqBody<FeedbackReq> bodyData) {
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> addBackInfo(BaseReqBody<AddBackInfoReq> bodyData){
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> feedbackDetailList(BaseReqBody<FeedbackDetailListReq> bodyData){
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<GetVersionResp>> getVersion(BaseReqBody<GetVersionReq> bodyData){
            return getErrorObservable();
        }

        @Override
        public Observable<HttpResponse<String>> logout(BaseReqBody<LogoutReq> bodyData){
            return getErrorObservable();
        }

    }

    /**
     * Created during construction, one per PlatformRetrofit, so it is ready before
     * initializatePlatformApi or getPlatformApi can run.
     */
    private final PlatformErrorApi ERROR_API = new PlatformErrorApi();
}
