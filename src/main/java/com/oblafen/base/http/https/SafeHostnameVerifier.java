/*
 * Hostname verifier that hands each check to the default HttpsURLConnection verifier, so its
 * results match those of plain HTTPS connections.
 */
package com.oblafen.base.http.https;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 按系统规则校验证书中的主机名
 */
public class SafeHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
