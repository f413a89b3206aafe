/*
 * Applies a fixed pair of schedulers to an Observable or a Single: the upstream is subscribed on
 * subscribeOn, and its events are delivered downstream on observeOn. One instance serves both
 * stream types through compose.
 */
package com.oblafen.base.rxjava.schedulers;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;

/**
 * subscribeOn(subscribeOn) + observeOn(observeOn)。
 */
public class SchedulerTransformer<T> implements ObservableTransformer<T, T>, SingleTransformer<T, T> {
    private final Scheduler subscribeOn;
    private final Scheduler observeOn;

    public SchedulerTransformer(Scheduler subscribeOn, Scheduler observeOn) {
        this.subscribeOn = subscribeOn;
        this.observeOn = observeOn;
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        // observeOn comes after subscribeOn, so only the operators below this point receive events
        // on the observeOn scheduler.
        return upstream.subscribeOn(subscribeOn).observeOn(observeOn);
    }

    @Override
    public SingleSource<T> apply(Single<T> upstream) {
        return upstream.subscribeOn(subscribeOn).observeOn(observeOn);
    }
}
