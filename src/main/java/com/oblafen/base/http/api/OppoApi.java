/*
 * Retrofit declarations for a vendor push service. push sends an auth_token header and a JSON
 * message as a form field. getAuthToken posts an app key, a sign and a timestamp as a form. Both
 * return the raw response text.
 */
package com.oblafen.base.http.api;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * OPPO推送服务端接口
 */
public interface OppoApi {

    @FormUrlEncoded
    @POST("server/v1/message/notification/unicast")
    Observable<String> push(@Header("auth_token") String authToken, @Field("message") String messageJson);

    @FormUrlEncoded
    @POST("server/v1/auth")
    Observable<String> getAuthToken(@Field("app_key") String appKey, @Field("sign") String sign,
                                    @Field("timestamp") String timestamp);
}
