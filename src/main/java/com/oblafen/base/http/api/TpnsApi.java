/*
 * Retrofit push call: the caller supplies the Authorization header and request body and receives
 * the raw response text.
 */
package com.oblafen.base.http.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * 腾讯移动推送（TPNS）服务端接口
 */
public interface TpnsApi {

    @POST("v3/push/app")
    Observable<String> push(@Header("Authorization") String authorization, @Body RequestBody body);
}
