/*
 * Declares the schedulers a page supplies: subscribeOn and observeOn schedulers for the HTTP,
 * thread-pool and database work, plus SchedulerTransformer factories named for a source scheduler
 * and the main thread. executorToMain takes any Executor as its source.
 */
package com.oblafen.base.rxjava.schedulers;

import io.reactivex.Scheduler;

import java.util.concurrent.Executor;

/**
 * 页面提供的线程调度，实现见 SchedulersProvider。
 */
public interface ISchedulersProvider {

    Scheduler subscribeOnHttp();

    Scheduler subscribeOnThreadPool();

    Scheduler subscribeOnDb();

    Scheduler observeOnHttp();

    Scheduler observeOnThreadPool();

    Scheduler observeOnDb();

    <T> SchedulerTransformer<T> singleToMain();

    <T> SchedulerTransformer<T> computationToMain();

    <T> SchedulerTransformer<T> trampolineToMain();

    <T> SchedulerTransformer<T> httpToMain();

    <T> SchedulerTransformer<T> threadPoolToMain();

    <T> SchedulerTransformer<T> newThreadToMain();

    <T> SchedulerTransformer<T> executorToMain(Executor executor);
}
