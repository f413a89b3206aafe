/*
 * Appends three kinds of plain-text log (crash, exception and run) to files in a "log" folder,
 * which lives in the app's external files directory when external storage is mounted and otherwise
 * in its internal files directory. Crash entries are written at once on the caller's thread.
 * Exception and run entries record the caller's thread name, then go to one shared executor, so
 * their appends happen one at a time in the order they were submitted. Each write finds its file
 * through createLogFile, which makes the folder and file if they are missing, and appends UTF-8
 * text to it. deleteExpiredLog runs on that same executor and deletes any of the three files that
 * has grown past its size limit, so the next write starts a fresh file.
 */
package com.oblafen.base.log;

import android.content.Context;
import android.text.TextUtils;

import com.oblafen.base.rxjava.subscriber.BaseObserver;
import com.oblafen.base.utils.DateUtils;
import com.oblafen.base.utils.DeviceHelper;
import com.oblafen.base.utils.StorageUtils;
import com.oblafen.base.utils.Utils;
import com.oblafen.base.utils.VersionUtil;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogWrite {
    private static final String LOG_DIR = "log";
    private static final String CRASH_LOG_NAME = "crash.txt";
    private static final String EXCEPTION_LOG_NAME = "exception.txt";
    private static final String RUN_LOG_NAME = "run.txt";

    /**
     * Zero core threads, at most one thread and an unbounded queue: a single worker runs the
     * queued tasks in FIFO order, submit is never rejected, and the worker exits after 120 seconds
     * without work.
     */
    private static ExecutorService logThreadExecutor = new ThreadPoolExecutor(0, 1,
            120L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * 写crash log
     */
    public static void writeCrashLogFile(String info) {
        // TextUtils.isEmpty is true for both null and "", so neither of them writes anything, not
        // even a header.
        if (TextUtils.isEmpty(info)) {
            return;
        }

        File logFile;
        // If the folder or file cannot be created, the crash text is dropped without any trace.
        try {
            logFile = createLogFile(CRASH_LOG_NAME);
        } catch (IOException e) {
            return;
        }

        FileOutputStream fileStream = null;
        OutputStreamWriter writer = null;
        BufferedWriter bufferedWriter = null;

        try {
            // The true argument opens the file in append mode, so earlier entries are kept until
            // deleteExpiredLog removes the whole file.
            fileStream = new FileOutputStream(logFile, true);
            writer = new OutputStreamWriter(fileStream, "utf-8");
            bufferedWriter = new BufferedWriter(writer);

            bufferedWriter.newLine();
            bufferedWriter.write("---------------------------------------------------------------------------------------------------");
            bufferedWriter.newLine();
            // The header records the time, the process name, the version name and the version
            // code, all on one line.
            bufferedWriter.write("发生时间 " + DateUtils.getCurrentDateSimpleFormat() + " 异常进程 " + Utils.getCurProcessName()
                    + " 版本名称 " + VersionUtil.getAppVersionName() + " 版本码 " + VersionUtil.getAppVersionCode());

            bufferedWriter.newLine();

            Map<String, String> infos = DeviceHelper.getDeviceInfos();
            // All device info pairs go on a single line as "key value", each followed by two
            // spaces.
            for (Map.Entry<String, String> entry : infos.entrySet()) {
                bufferedWriter.write(entry.getKey() + " " + entry.getValue() + "  ");
            }

            bufferedWriter.newLine();
            bufferedWriter.write(info);
            bufferedWriter.newLine();

            // Flushing here pushes the buffered text out before the finally block closes the
            // streams.
            bufferedWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Streams are closed from the outermost inward; closing the BufferedWriter also closes
            // the streams it wraps, so the later close calls have nothing left to do.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception e) {

                }
            }

            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {

                }
            }

            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * 保存异常日志
     */
    public static void writeExceptionLogFile(final String tag, final String method, final String errorLog) {
        // The name is read here, on the caller's thread, because run() executes on the pool thread
        // and would report that thread's name instead.
        final String threadName = Thread.currentThread().getName();
        logThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                File logFile;
                try {
                    logFile = createLogFile(EXCEPTION_LOG_NAME);
                } catch (IOException e) {
                    return;
                }

                FileOutputStream fileStream = null;
                OutputStreamWriter streamWriter = null;
                BufferedWriter writer = null;

                try {
                    fileStream = new FileOutputStream(logFile, true);
                    streamWriter = new OutputStreamWriter(fileStream, "utf-8");
                    writer = new BufferedWriter(streamWriter);

                    writer.newLine();
                    writer.write("---------------------------------------------------------------------------------------------------");
                    writer.newLine();
                    // The timestamp is taken when the task runs, not when the method was called,
                    // so when the queue has a backlog the time can trail the event.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    String eventTime = sdf.format(new Date());
                    // With tag "Net" and method "load" the header reads "<time>  main  Net
                    // load:"; an empty or null method leaves out that segment, giving "<time>
                    // main  Net:".
                    if (!TextUtils.isEmpty(method)) {
                        writer.write(eventTime + "  " + threadName + "  " + tag + "  " + method + ":");
                    } else {
                        writer.write(eventTime + "  " + threadName + "  " + tag + ":");
                    }
                    writer.newLine();
                    writer.write(errorLog);
                    writer.newLine();
                    // This flush and the closes below run inside the task, so the caller never
                    // waits on disk I/O.
                    writer.flush();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception e) {

                        }
                    }
                    if (streamWriter != null) {
                        try {
                            streamWriter.close();
                        } catch (Exception e) {

                        }
                    }
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });
    }

    /**
     * Shares the exception log's queue and header format, but writes no separator line and no
     * newline after the text; the newline at the start of each entry keeps entries apart.
     */
    public static void writeRunLogFile(final String tag, final String method, final String info) {
        final String threadName = Thread.currentThread().getName();
        logThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                File logFile;
                try {
                    logFile = createLogFile(RUN_LOG_NAME);
                } catch (IOException e) {
                    return;
                }

                FileOutputStream fileStream = null;
                OutputStreamWriter streamWriter = null;
                BufferedWriter writer = null;

                try {
                    fileStream = new FileOutputStream(logFile, true);
                    streamWriter = new OutputStreamWriter(fileStream, "utf-8");
                    writer = new BufferedWriter(streamWriter);

                    // The leading newline takes the place of the newline missing after the
                    // previous entry's text.
                    writer.newLine();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    String eventTime = sdf.format(new Date());
                    if (!TextUtils.isEmpty(method)) {
                        writer.write(eventTime + "  " + threadName + "  " + tag + "  " + method + ":");
                    } else {
                        writer.write(eventTime + "  " + threadName + "  " + tag + ":");
                    }
                    writer.newLine();
                    writer.write(info);
                    writer.flush();

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception e) {

                        }
                    }
                    if (streamWriter != null) {
                        try {
                            streamWriter.close();
                        } catch (Exception e) {

                        }
                    }
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });
    }

    /**
     * 获取log Dir
     */
    private static File getLogDir() {
        // The app context comes from Utils, so the caller does not need to pass one in.
        Context ctx = Utils.getApplicationContext();

        File dir;
        // getExternalFilesDir can return null when shared storage is unavailable, so callers of
        // this method check for null.
        if (StorageUtils.isExternalStorageMounted()) {
            // 有外存卡，
            dir = ctx.getExternalFilesDir(LOG_DIR);
        } else {
            File file = ctx.getFilesDir();
            dir = new File(file, LOG_DIR);
        }
        return dir;
    }

    private static File createLogFile(String filename) throws IOException {
        File dir = getLogDir();
        if (dir != null) {
            if (!dir.exists()) {
                // The result of mkdirs is ignored; if the folder still does not exist,
                // createNewFile below throws IOException, and every writer catches it and skips
                // its entry.
                dir.mkdirs();
            }
        }

        // The folder is looked up a second time here rather than reusing dir.
        File file = new File(getLogDir(), filename);
        if (!file.exists()) {
            // The file is created empty only the first time; after that it is appended to as it
            // stands.
            file.createNewFile();
        }
        return file;
    }

    /**
     * Call this on its own, for example at startup; nothing in this class calls it, so the files
     * grow without limit until it runs.
     */
    public static void deleteExpiredLog() {
        final File logDir = getLogDir();
        if (logDir != null) {
            if (logDir.exists()) {
                // subscribeOn puts the size checks on the log executor, so a deletion cannot
                // overlap a queued exception or run write, though it can overlap a crash write
                // made on another thread.
                Observable.just(logDir).doOnNext(new Consumer<File>() {
                    @Override
                    public void accept(File dir) throws Exception {
                        // crash.txt 文件不能大于 600k
                        File crashFile = new File(dir, CRASH_LOG_NAME);
                        // 600 * 1024 = 614,400 bytes; the int product fits before being widened to
                        // long.
                        long crashSize = 600 * 1024;
                        if (crashFile.exists()) {
                            if (crashFile.length() > crashSize) {
                                // An oversized file is deleted outright rather than trimmed, so
                                // all its earlier entries are lost.
                                crashFile.delete();
                            }
                        }

                        // exception.txt 文件不能大于 600kb
                        File exceptionFile = new File(dir, EXCEPTION_LOG_NAME);
                        long exceptionSize = 600L * 1024;
                        if (exceptionFile.exists()) {
                            if (exceptionFile.length() > exceptionSize) {
                                exceptionFile.delete();
                            }
                        }

                        // run.txt 最大2M
                        File runFile = new File(dir, RUN_LOG_NAME);
                        // 1024 * 1024 * 2L = 2,097,152 bytes, the 2 MB limit for the run log.
                        long runLogSize = 1024 * 1024 * 2L;
                        if (runFile.exists()) {
                            if (runFile.length() > runLogSize) {
                                runFile.delete();
                            }
                        }
                    }
                }).subscribeOn(Schedulers.from(logThreadExecutor))
                        .subscribe(new BaseObserver());
            }
        }
    }
}
