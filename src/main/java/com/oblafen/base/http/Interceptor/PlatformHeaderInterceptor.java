/*
 * OkHttp interceptor that rebuilds each request with app type and app version headers, then passes
 * it down the chain.
 */
package com.oblafen.base.http.Interceptor;

import com.oblafen.base.constant.PlatformConstant;
import com.oblafen.base.utils.VersionUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 平台请求头：应用类型和应用版本
 */
public class PlatformHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // header replaces any header of the same name rather than appending a second one.
        return chain.proceed(chain.request().newBuilder()
                .header("apptype", String.valueOf(PlatformConstant.APP_TYPE))
                .header("appversion", VersionUtil.getAppVersionName())
                .build());
    }
}
