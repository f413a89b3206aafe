/*
 * Retrofit push call, sent as a form-encoded POST.
 */
package com.oblafen.base.http.api;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * 小米推送服务端接口（按 regId 推送）
 */
public interface XiaomiApi {

    /**
     * Each map entry becomes one form field; the response arrives as raw text.
     */
    @FormUrlEncoded
    @POST("v3/message/regid")
    Observable<String> push(@Header("Authorization") String authorization, @FieldMap Map<String, Object> params);
}
