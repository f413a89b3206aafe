package com.oblafen.base.log;

/**
 * Log of the calls web pages make into the app's JavaScript interfaces.
 */
public class WebJsLogger {

    public static void i(String tag, String msg) {
        LogHelper.i(LogType.WebJs, tag, msg);
    }

    public static void e(String tag, String msg) {
        LogHelper.e(LogType.WebJs, tag, msg);
    }
}
