/*
 * Retrofit declarations for a vendor push service. getAccessToken fetches a token through a form
 * post to a URL the caller supplies. push sends a message body for an app id, with an
 * Authorization header value from the caller. Both return the raw response text.
 */
package com.oblafen.base.http.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * 华为推送服务端接口
 */
public interface HuaweiApi {

    @FormUrlEncoded
    @POST
    Observable<String> getAccessToken(@Url String url, @Field("grant_type") String grantType,
                                      @Field("client_id") String clientId, @Field("client_secret") String clientSecret);

    @POST("v1/{appId}/messages:send")
    Observable<String> push(@Path("appId") String appId, @Header("Authorization") String authorization,
                            @Body RequestBody body);
}
