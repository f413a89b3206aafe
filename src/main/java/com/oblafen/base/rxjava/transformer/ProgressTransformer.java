/*
 * Shows a dialog when the chain is subscribed and dismisses it in doFinally after completion,
 * error or a downstream dispose. doOnSubscribe saves the upstream Disposable in a shared field.
 * backPressedCanceled later disposes that Disposable, which stops the request.
 */
package com.oblafen.base.rxjava.transformer;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * 订阅时显示进度框，结束、出错或取消订阅时关闭。返回键取消时由 backPressedCanceled
 * 取消上游（请求），下游不再收到任何事件。
 */
public abstract class ProgressTransformer<T> implements ObservableTransformer<T, T> {
    /**
     * Written in doOnSubscribe and read in backPressedCanceled, possibly on different threads. If
     * one instance is applied to several chains, only the latest subscription is kept.
     */
    private volatile Disposable upstreamDisposable;

    public abstract void showProgressDialog();

    public abstract void dismissProgressDialog();

    public void backPressedCanceled() {
        Disposable disposable = upstreamDisposable;
        // The field is null before any subscription, and the isDisposed check skips a chain that
        // is already disposed.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        return upstream
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        upstreamDisposable = disposable;
                        showProgressDialog();
                    }
                })
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        dismissProgressDialog();
                    }
                });
    }
}
