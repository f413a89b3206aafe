/*
 * Lazily builds two OkHttpClient singletons that share the base settings from newBuilder. One
 * serves vendor push calls, which can be redirected to another host. The other serves the platform
 * and adds headers, signing and encryption, its own hostname verifier and a small connection pool.
 * Both getters are synchronized on the class, so concurrent first calls still create only one
 * client each, and a client is never rebuilt once created.
 */
package com.oblafen.base.http.utils;

import com.oblafen.base.http.Interceptor.PlatformHeaderInterceptor;
import com.oblafen.base.http.Interceptor.RequestEncryptInterceptor;
import com.oblafen.base.http.TtimeoutDns;
import com.oblafen.base.http.https.SafeHostnameVerifier;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpClientUtils {
    private static OkHttpClient httpRequestClient;
    private static OkHttpClient platformHttpRequestClient;

    /**
     * 厂商推送接口共用。设置了系统属性 zwsh.stub 时请求改发到该地址（替身服务器），路径不变。
     */
    public static synchronized OkHttpClient getHttpRequestClient() {
        // The null check and the assignment run under the class lock, so two threads cannot both
        // build a client.
        if (httpRequestClient == null) {
            httpRequestClient = newBuilder()
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        // The property is read on every request, so setting or clearing it takes
                        // effect from the next call.
                        String stub = System.getProperty("zwsh.stub");
                        if (stub != null) {
                            // HttpUrl.get throws if the property is not a full URL, which makes
                            // every request of this client fail. Only the scheme, host and port
                            // are replaced: a request to https on host A with path /v1/x goes to
                            // the property's scheme, host and port with the same /v1/x path and
                            // query.
                            HttpUrl stubUrl = HttpUrl.get(stub);
                            request = request.newBuilder().url(request.url().newBuilder().scheme(stubUrl.scheme())
                                    .host(stubUrl.host()).port(stubUrl.port()).build()).build();
                        }
                        return chain.proceed(request);
                    })
                    .addInterceptor(HttpLogUtils.getHttpLoggingInterceptor())
                    .build();
        }
        return httpRequestClient;
    }

    /**
     * 平台接口：先加请求头，再签名加密，日志记录的是发出的报文
     */
    public static synchronized OkHttpClient getPlatformHttpRequestClient() {
        if (platformHttpRequestClient == null) {
            // The connection pool keeps at most one idle connection and closes it after 30 seconds
            // of idleness.
            platformHttpRequestClient = newBuilder()
                    .hostnameVerifier(new SafeHostnameVerifier())
                    .addInterceptor(new PlatformHeaderInterceptor())
                    .addInterceptor(new RequestEncryptInterceptor())
                    .addInterceptor(HttpLogUtils.getHttpLoggingInterceptor())
                    .connectionPool(new ConnectionPool(1, 30, TimeUnit.SECONDS))
                    .build();
        }
        return platformHttpRequestClient;
    }

    private static OkHttpClient.Builder newBuilder() {
        // Common base: retry on connection failure, a TtimeoutDns built with 10 seconds, and
        // 10-second connect, read and write timeouts. Each call makes a new Builder, so the two
        // clients do not share a connection pool or dispatcher.
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .dns(new TtimeoutDns(10, TimeUnit.SECONDS))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS);
    }
}
