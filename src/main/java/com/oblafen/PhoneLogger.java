/*
 * Static wrappers over android.util.Log. The one-argument i logs under the fixed tag PhoneLogger,
 * and every other method logs under the caller's tag.
 */
package com.oblafen;

import android.util.Log;

/**
 * 通话模块的日志，写到 logcat
 */
public class PhoneLogger {

    private static final String TAG = "PhoneLogger";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
