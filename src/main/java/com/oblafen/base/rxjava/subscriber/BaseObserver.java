/*
 * An Observer for streams whose results are not needed. Every callback is empty except onError,
 * which prints the stack trace, so subclasses override only the callbacks they use.
 */
package com.oblafen.base.rxjava.subscriber;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 不关心结果的订阅者，错误只打印。
 */
public class BaseObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
    }

    @Override
    public void onComplete() {
    }
}
