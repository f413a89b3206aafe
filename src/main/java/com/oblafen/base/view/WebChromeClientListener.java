/*
 * Callbacks that report a CustomWebView's loading progress and the page title once it is received.
 */
package com.oblafen.base.view;

/**
 * CustomWebView页面进度和标题的监听
 */
public interface WebChromeClientListener {
    void webProgressChanged(CustomWebView view, int newProgress);

    void webReceivedTitle(CustomWebView view, String title);
}
