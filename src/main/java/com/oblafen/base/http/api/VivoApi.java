/*
 * Retrofit calls for two POST endpoints; each takes a request body the caller builds and returns
 * the raw response text.
 */
package com.oblafen.base.http.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * vivo推送服务端接口
 */
public interface VivoApi {

    @POST("message/send")
    Observable<String> push(@Header("authToken") String authToken, @Body RequestBody body);

    @POST("message/auth")
    Observable<String> getAccessToken(@Body RequestBody body);
}
