/*
 * Base support fragment with the same lifecycle, progress-dialog and scheduler helpers as the
 * activity variant. Because a fragment has no runOnUiThread or destroyed flag of its own, it adds
 * both. A Handler created in onAttach carries work from background threads to the main thread, and
 * onDetach clears its queue so pending dialog work is dropped once the fragment leaves its host.
 * Dialog show re-checks destroyed and added state on the main thread before it builds the dialog
 * from getContext.
 */
package com.oblafen.base.rxjava.lifecycle.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.trello.rxlifecycle3.LifecycleTransformer;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.ProgressDialog;
import com.oblafen.base.rxjava.lifecycle.LifecycleProvider;
import com.oblafen.base.rxjava.schedulers.ISchedulersProvider;
import com.oblafen.base.rxjava.schedulers.SchedulerTransformer;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.rxjava.transformer.ProgressTransformer;

import io.reactivex.Scheduler;

import java.util.concurrent.Executor;

public class RxFragment extends com.trello.rxlifecycle3.components.support.RxFragment implements LifecycleProvider, ISchedulersProvider {

    /**
     * Null until the first onAttach; until then, runOnUiThread drops any work that arrives from
     * other threads.
     */
    private Handler mHandler;
    /**
     * Becomes true in onDestroy and is never reset; show reads it before it creates a dialog.
     */
    private boolean mDestroyed;

    /**
     * Reports this fragment's own flag, not the host activity's.
     */
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The no-argument Handler binds to the current thread's looper, which is the main one
        // because fragment callbacks run there; each attach replaces it.
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Set before super so the flag already reads true while the superclass processes the
        // destroy.
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mHandler != null) {
            // A null token removes every pending callback and message, so queued dialog runnables
            // never run after detach.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs synchronously, so a show called there builds the
        // dialog before returning. From a worker thread it is queued instead, and it is silently
        // skipped if no Handler exists yet.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            if (mHandler != null) {
                mHandler.post(runnable);
            }
        }
    }

    @Override
    public final <T> LifecycleTransformer<T> bindToPause() {
        // FragmentEvent.PAUSE ends the stream at the fragment's next onPause rather than the
        // activity's.
        return this.bindUntilEvent(FragmentEvent.PAUSE);
    }

    @Override
    public final <T> LifecycleTransformer<T> bindToStop() {
        return this.bindUntilEvent(FragmentEvent.STOP);
    }

    @Override
    public final <T> LifecycleTransformer<T> bindToDestroy() {
        return this.bindUntilEvent(FragmentEvent.DESTROY);
    }

    @Override
    public final <T> ProgressTransformer<T> bindProgressDialog(final String message, final boolean canceledOnBackPressed) {
        // A new transformer with its own dialog reference is returned on every call, so show and
        // dismiss must go through the same instance.
        return new ProgressTransformer<T>() {

            private ProgressDialog progressDialog;

            @Override
            public void showProgressDialog() {
                RxFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs inside the runnable because a queued task may execute
                        // after destroy; isAdded keeps getContext from being used while the
                        // fragment has no host.
                        if (!isDestroyed() && isAdded()) {
                            progressDialog = new ProgressDialog.Builder(getContext())
                                    .setMessage(message)
                                    .setCanceledOnTouchOutside(false)
                                    .setDialogBackPressedListener(new DialogBackPressedListener() {
                                        @Override
                                        public boolean onBackPressed() {
                                            // When back cancelling is off, it returns true and
                                            // skips backPressedCanceled; otherwise it notifies the
                                            // transformer and returns false.
                                            if (!canceledOnBackPressed) {
                                                return true;
                                            }
                                            backPressedCanceled();
                                            return false;
                                        }
                                    })
                                    .create();
                            progressDialog.show();
                        }
                    }
                });
            }

            @Override
            public void dismissProgressDialog() {
                // Unlike show, nothing checks the destroyed state here; the null and isShowing
                // guard below decides whether anything happens.
                RxFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions from dismiss are printed and swallowed, so closing the stream
                        // is not interrupted.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        };
    }

    @Override
    public final Scheduler subscribeOnHttp() {
        return SchedulersProvider.subscribeOnHttp();
    }

    @Override
    public final Scheduler subscribeOnThreadPool() {
        return SchedulersProvider.subscribeOnThreadPool();
    }

    /**
     * Not final here although the activity marks it final, so fragment subclasses may replace the
     * database scheduler.
     */
    @Override
    public Scheduler subscribeOnDb() {
        return SchedulersProvider.subscribeOnDb();
    }

    @Override
    public final Scheduler observeOnHttp() {
        return SchedulersProvider.subscribeOnHttp();
    }

    @Override
    public final Scheduler observeOnThreadPool() {
        return SchedulersProvider.subscribeOnThreadPool();
    }

    @Override
    public Scheduler observeOnDb() {
        return SchedulersProvider.observeOnDb();
    }

    @Override
    public final <T> SchedulerTransformer<T> singleToMain() {
        return SchedulersProvider.singleToMain();
    }

    @Override
    public final <T> SchedulerTransformer<T> computationToMain() {
        return SchedulersProvider.computationToMain();
    }

    @Override
    public <T> SchedulerTransformer<T> trampolineToMain() {
        return SchedulersProvider.trampolineToMain();
    }

    @Override
    public final <T> SchedulerTransformer<T> httpToMain() {
        return SchedulersProvider.httpToMain();
    }

    @Override
    public <T> SchedulerTransformer<T> threadPoolToMain() {
        return SchedulersProvider.threadPoolToMain();
    }

    @Override
    public final <T> SchedulerTransformer<T> newThreadToMain() {
        return SchedulersProvider.newThreadToMain();
    }

    @Override
    public final <T> SchedulerTransformer<T> executorToMain(Executor executor) {
        return SchedulersProvider.executorToMain(executor);
    }
}
