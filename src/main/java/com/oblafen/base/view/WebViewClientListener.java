/*
 * Page-load events that a CustomWebView reports to its owner: url interception, page start and
 * finish, history updates with the path of the first loaded url, and network or HTTP errors with
 * their codes.
 */
package com.oblafen.base.view;

import android.graphics.Bitmap;

/**
 * CustomWebView加载页面的事件监听
 */
public interface WebViewClientListener {
    /**
     * @return true：拦截该地址，由调用方自行处理；false：由WebView加载
     */
    boolean webShouldUrlLoading(CustomWebView view, String url);

    void webPageStarted(CustomWebView view, String url, Bitmap favicon);

    void webPageFinished(CustomWebView view, String url);

    /**
     * @param urlPath 该WebView首次加载的地址去掉参数后的路径
     */
    void webUpdateVisitedHistory(CustomWebView view, String url, boolean isReload, String urlPath);

    void webReceivedError(CustomWebView view, String url, int errorCode, String description);

    void webReceivedHttpError(CustomWebView view, String url, int statusCode, String reasonPhrase);
}
