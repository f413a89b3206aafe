package com.oblafen.base.log;

import android.util.Log;

/**
 * Logs to logcat and to the log files: e goes to exception.txt, d/i/w to run.txt. In the files
 * the LogType is the tag and the caller's tag follows it.
 */
public class LogHelper {

    public static void d(LogType type, String tag, String msg) {
        Log.d(tag, msg);
        LogWrite.writeRunLogFile(type.name(), tag, msg);
    }

    public static void i(LogType type, String msg) {
        Log.i(type.name(), msg);
        LogWrite.writeRunLogFile(type.name(), null, msg);
    }

    public static void i(LogType type, String tag, String msg) {
        Log.i(tag, msg);
        LogWrite.writeRunLogFile(type.name(), tag, msg);
    }

    public static void w(LogType type, String tag, String msg) {
        Log.w(tag, msg);
        LogWrite.writeRunLogFile(type.name(), tag, msg);
    }

    public static void e(LogType type, String tag, String msg) {
        Log.e(tag, msg);
        LogWrite.writeExceptionLogFile(type.name(), tag, msg);
    }

    public static void deleteExpiredLog() {
        LogWrite.deleteExpiredLog();
    }
}
