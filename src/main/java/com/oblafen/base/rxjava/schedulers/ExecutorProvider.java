/*
 * Holds four process-wide executors that are created at class load and never shut down: two cached
 * pools that grow with demand, one fixed pool and one single thread.
 */
package com.oblafen.base.rxjava.schedulers;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享的线程池。数据库访问用单线程，按提交顺序依次执行。
 */
public final class ExecutorProvider {
    /**
     * A cached pool reuses idle threads, drops them after 60 seconds of idleness and creates new
     * ones without limit.
     */
    private static final ExecutorService HTTP = Executors.newCachedThreadPool();
    /**
     * Sized to the number of CPU cores plus one, so a 4-core device gets five threads. Extra tasks
     * wait in an unbounded queue.
     */
    private static final ExecutorService THREAD_POOL =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    private static final ExecutorService DB = Executors.newSingleThreadExecutor();

    public static Executor httpThreadExecutor() {
        return HTTP;
    }

    public static Executor threadPoolExecutor() {
        return THREAD_POOL;
    }

    public static Executor ioThreadExecutor() {
        return IO;
    }

    public static Executor dbThreadExecutor() {
        return DB;
    }
}
