/*
 * Adapts an RxJava Observer to a single callback: both a received reply and an error end in
 * onHttpFinished. The last Disposable is kept so that cancel can stop the request.
 */
package com.oblafen.base.http.subscriber;

import com.oblafen.base.http.exception.HttpError;
import com.oblafen.base.http.response.HttpResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 请求结束时回调 onHttpFinished：出错时给出 httpSucceed=false、message 为错误提示的响应。
 * 可重复订阅，cancel 取消最近一次订阅。
 */
public abstract class HttpObserver<T> implements Observer<HttpResponse<T>> {
    private Disposable disposable;

    public abstract void onHttpFinished(HttpResponse<T> response);

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
    }

    @Override
    public void onNext(HttpResponse<T> response) {
        onHttpFinished(response);
    }

    @Override
    public void onError(Throwable e) {
        // resultcode stays 0 here, so for the caller both isSucceed and isServerException are
        // false, and getDetailMessage returns only the error text.
        HttpResponse<T> response = new HttpResponse<>();
        response.setHttpSucceed(false);
        response.setMessage(HttpError.handlException(e).getErrorMessage());
        onHttpFinished(response);
    }

    @Override
    public void onComplete() {
    }

    /**
     * Does nothing if nothing has been subscribed yet or the subscription is already disposed, so
     * repeated calls are harmless.
     */
    public void cancel() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
