package com.oblafen.base.http.utils;

import android.util.Log;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Provides an interceptor that writes each request's method, URL and body to logcat under the tag
 * HTTP, then the status code, elapsed time and beginning of the response body.
 */
public class HttpLogUtils {
    private static final String TAG = "HTTP";

    /**
     * 记录请求（方法、地址、请求体）和响应（状态码、耗时、响应体）
     */
    public static Interceptor getHttpLoggingInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws java.io.IOException {
                Request request = chain.request();
                Buffer body = new Buffer();
                if (request.body() != null) {
                    // The body is copied into a separate buffer only for logging; a request
                    // without a body logs an empty string.
                    request.body().writeTo(body);
                }
                Log.d(TAG, "--> " + request.method() + " " + request.url() + " " + body.readUtf8());
                // The elapsed time covers only the interceptors after this one and the network
                // exchange.
                long start = System.currentTimeMillis();
                Response response = chain.proceed(request);
                // peekBody reads at most 64 KB without consuming the body, so later code can still
                // read the full response.
                Log.d(TAG, "<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start)
                        + "ms) " + response.peekBody(64 * 1024).string());
                return response;
            }
        };
    }
}
