package com.oblafen.base.log;

/**
 * Log of the WebView (cookies, page navigation).
 */
public class WebViewLogger {

    public static void w(String tag, String msg) {
        LogHelper.w(LogType.WebView, tag, msg);
    }

    public static void e(String tag, String msg) {
        LogHelper.e(LogType.WebView, tag, msg);
    }
}
