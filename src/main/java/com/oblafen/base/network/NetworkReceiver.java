/*
 * Tracks device connectivity from system connectivity broadcasts and passes each change to two
 * listener lists: one is notified on the Android main thread and the other on a new background
 * thread. initialize has to run first. It caches the ConnectivityManager, registers a receiver for
 * the connectivity action, and runs the handler once so the static state is filled before any
 * broadcast arrives. Each later broadcast goes from onReceive to onNetworkChangeHandle, which
 * stores the active NetworkInfo in static fields and then calls networkChangeCallback. Listeners
 * also get one asynchronous callback with the current state as soon as they are added.
 */
package com.oblafen.base.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {
    private static ConnectivityManager connManager;
    /**
     * Cached flag set by the handlers; the public isConnected() method does not read it and
     * queries the system on each call.
     */
    private static boolean isConnected;
    private static boolean isInternet;
    /**
     * Listeners called on the main thread. This list and threadListeners are each guarded by
     * synchronizing on the list itself in add, remove and the notification loops.
     */
    private static final List<Listener> mainListeners = new ArrayList<>();
    private static final List<Listener> threadListeners = new ArrayList<>();
    private static volatile Disposable pingDisposable;
    private static final Object TIMER_PING_LOCK = new Object();
    /**
     * Last NetworkInfo seen by a handler; it is null before initialize or when there is no active
     * network.
     */
    private static NetworkInfo curNetworkInfo;

    /**
     * Instances are created only inside initialize, so registration always goes through that
     * method.
     */
    private NetworkReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onNetworkChangeHandle(context);
    }

    public static void initialize(Context context) {
        connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Priority 1000 ranks this filter ahead of lower-priority receivers when the system orders
        // delivery for the action.
        intentFilter.setPriority(1000);
        context.registerReceiver(new NetworkReceiver(), intentFilter);

        // Runs once right away, so curNetworkInfo and any existing listeners reflect the state at
        // startup without waiting for a broadcast.
        onNetworkChangeHandle(context);
    }

    private static void onNetworkChangeHandle(Context context) {
        try {
            // If the system returns no manager, info stays null and the lost path runs with a null
            // NetworkInfo.
            if (connManager == null) {
                connManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
            }

            NetworkInfo info = null;
            if (connManager != null) {
                info = connManager.getActiveNetworkInfo();
            }

            // A NetworkInfo that exists but is not connected, for example while connecting, takes
            // the lost path and is still passed on as a non-null value.
            if (info != null && info.isConnected()) {
                onAvailableHandle(info);
            } else {
                onLostHandle(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void onAvailableHandle(NetworkInfo curNetworkInfo) {
        NetworkReceiver.curNetworkInfo = curNetworkInfo;
        isConnected = true;
        networkChangeCallback(curNetworkInfo);
    }

    private static void onLostHandle(NetworkInfo curNetworkInfo) {
        NetworkReceiver.curNetworkInfo = curNetworkInfo;
        isConnected = false;
        // Losing connectivity also clears isInternet; onAvailableHandle does not set it back.
        isInternet = false;
        networkChangeCallback(curNetworkInfo);
    }

    public static void addNetworkChangeListener(Listener listener) {
        synchronized (threadListeners) {
            threadListeners.add(listener);
            // The initial callback combines a fresh system query for the flag with the cached
            // curNetworkInfo, so the two can disagree if the network changes in between.
            Observable.just(listener)
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new Observer<Listener>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Listener listener) {
                            listener.networkChange(isConnected(), getCurNetworkInfo());
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    public static void addNetworkChangeListenerByMain(Listener listener) {
        synchronized (mainListeners) {
            mainListeners.add(listener);
            // Runs on a new thread and then delivers to the main thread, so the listener's first
            // callback arrives on the main thread, as later ones do.
            Observable.just(listener)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Listener>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(Listener listener) {
                            listener.networkChange(isConnected(), getCurNetworkInfo());
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * Removes the listener from whichever list holds it. ArrayList.remove drops only the first
     * occurrence, so a listener added twice to one list stays once after a single call.
     */
    public static void removeListener(Listener listener) {
        synchronized (mainListeners) {
            if (mainListeners.contains(listener)) {
                mainListeners.remove(listener);
            }
        }
        synchronized (threadListeners) {
            if (threadListeners.contains(listener)) {
                threadListeners.remove(listener);
            }
        }
    }

    /**
     * Both lists are notified independently. The connected flag comes from a fresh isConnected()
     * query, while the info is the snapshot passed in by the handler.
     */
    private static void networkChangeCallback(final NetworkInfo networkInfo) {
        if (mainListeners.size() > 0) {
            // The SchedulersProvider transformer decides the threads for this delivery.
            Single.just(0)
                    .compose(SchedulersProvider.newThreadToMain())
                    .subscribe(new SingleObserver<Integer>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(Integer integer) {
                            // The lock is held for the whole loop, so an add or remove on another
                            // thread waits until every listener has been called. Null entries are
                            // skipped.
                            synchronized (mainListeners) {
                                for (Listener listener : mainListeners) {
                                    if (listener != null) {
                                        listener.networkChange(isConnected(), networkInfo);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }
        if (threadListeners.size() > 0) {
            Single.just(0)
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(new SingleObserver<Integer>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(Integer integer) {
                            synchronized (threadListeners) {
                                for (Listener listener : threadListeners) {
                                    if (listener != null) {
                                        listener.networkChange(isConnected(), networkInfo);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }
    }

    /**
     * Asks the system through the application context from Utils on every call, and returns false
     * when the manager is missing, nothing is active, or any exception occurs.
     */
    public static boolean isConnected() {
        try {
            ConnectivityManager manager = (ConnectivityManager) Utils.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetInfo = null;
            if (manager != null) {
                activeNetInfo = manager.getActiveNetworkInfo();
            }

            return activeNetInfo != null && activeNetInfo.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static NetworkInfo getCurNetworkInfo() {
        return curNetworkInfo;
    }

    /**
     * Receives the connected flag and the NetworkInfo, which may be null when there is no active
     * network.
     */
    public interface Listener {
        void networkChange(boolean isConnected, NetworkInfo info);
    }
}
