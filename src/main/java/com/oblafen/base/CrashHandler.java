package com.oblafen.base;

import android.content.Context;

import com.oblafen.base.log.LogWrite;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes every uncaught exception to crash.txt, then hands it on to the handler that was the
 * default before, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    /**
     * The log is written at crash time, when Utils already holds the application context.
     */
    public static void initialize(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            LogWrite.writeCrashLogFile("异常线程 " + thread.getName() + "\n" + stackTrace);
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
