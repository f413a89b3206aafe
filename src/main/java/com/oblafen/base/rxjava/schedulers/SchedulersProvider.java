/*
 * Builds RxJava schedulers and scheduler transformers from a small set of thread sources. Each
 * method builds a new Scheduler object when it is called. The executor-based methods wrap an
 * executor from ExecutorProvider with Schedulers.from. For the same executor, the subscribeOn and
 * observeOn variants return identical schedulers and differ only in name. The ...ToMain methods
 * pair a worker scheduler with AndroidSchedulers.mainThread() inside a SchedulerTransformer.
 */
package com.oblafen.base.rxjava.schedulers;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executor;

public final class SchedulersProvider {

    public static Scheduler subscribeOnHttp() {
        return Schedulers.from(ExecutorProvider.httpThreadExecutor());
    }

    public static Scheduler subscribeOnThreadPool() {
        return Schedulers.from(ExecutorProvider.threadPoolExecutor());
    }

    public static Scheduler subscribeOnIo() {
        return Schedulers.from(ExecutorProvider.ioThreadExecutor());
    }

    public static Scheduler subscribeOnDb() {
        return Schedulers.from(ExecutorProvider.dbThreadExecutor());
    }

    public static Scheduler observeOnHttp() {
        return Schedulers.from(ExecutorProvider.httpThreadExecutor());
    }

    public static Scheduler observeOnThreadPool() {
        return Schedulers.from(ExecutorProvider.threadPoolExecutor());
    }

    public static Scheduler observeOnIo() {
        return Schedulers.from(ExecutorProvider.ioThreadExecutor());
    }

    public static Scheduler observeOnDb() {
        return Schedulers.from(ExecutorProvider.dbThreadExecutor());
    }


    /**
     * Schedulers.single() is RxJava's shared single thread, so work from every user of this
     * transformer runs one task at a time, in submission order.
     */
    public static <T> SchedulerTransformer<T> singleToMain() {
        return new SchedulerTransformer<>(Schedulers.single(), AndroidSchedulers.mainThread());
    }

    public static <T> SchedulerTransformer<T> computationToMain() {
        return new SchedulerTransformer<>(Schedulers.computation(), AndroidSchedulers.mainThread());
    }

    /**
     * Schedulers.trampoline() queues work on the calling thread instead of switching threads, so
     * upstream work stays on whichever thread subscribes.
     */
    public static <T> SchedulerTransformer<T> trampolineToMain() {
        return new SchedulerTransformer<>(Schedulers.trampoline(), AndroidSchedulers.mainThread());
    }

    public static <T> SchedulerTransformer<T> httpToMain() {
        return new SchedulerTransformer<>(Schedulers.from(ExecutorProvider.httpThreadExecutor()), AndroidSchedulers.mainThread());
    }

    public static <T> SchedulerTransformer<T> threadPoolToMain() {
        return new SchedulerTransformer<>(Schedulers.from(ExecutorProvider.threadPoolExecutor()), AndroidSchedulers.mainThread());
    }

    public static <T> SchedulerTransformer<T> ioToMain() {
        return new SchedulerTransformer<>(Schedulers.from(ExecutorProvider.ioThreadExecutor()), AndroidSchedulers.mainThread());
    }

    /**
     * Schedulers.newThread() starts a fresh thread for each worker it creates instead of reusing
     * pooled threads.
     */
    public static <T> SchedulerTransformer<T> newThreadToMain() {
        return new SchedulerTransformer<>(Schedulers.newThread(), AndroidSchedulers.mainThread());
    }

    /**
     * The given executor is wrapped as is, and any executor that accepts Runnables works.
     */
    public static <T> SchedulerTransformer<T> executorToMain(Executor executor) {
        return new SchedulerTransformer<T>(Schedulers.from(executor), AndroidSchedulers.mainThread());
    }
}
