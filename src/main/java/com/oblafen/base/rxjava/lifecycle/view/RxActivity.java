/*
 * Base activity that hands out RxLifecycle transformers ending a stream at pause, stop or destroy.
 * It also builds progress-dialog transformers tied to this activity and forwards every scheduler
 * request to the static SchedulersProvider. Each dialog transformer keeps its own dialog
 * reference, and both its show and dismiss run their dialog work through runOnUiThread. No dialog
 * is created once the activity is finishing or destroyed.
 */
package com.oblafen.base.rxjava.lifecycle.view;

import com.trello.rxlifecycle3.LifecycleTransformer;
import com.trello.rxlifecycle3.android.ActivityEvent;
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;
import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.ProgressDialog;
import com.oblafen.base.rxjava.lifecycle.LifecycleProvider;
import com.oblafen.base.rxjava.schedulers.ISchedulersProvider;
import com.oblafen.base.rxjava.schedulers.SchedulerTransformer;
import com.oblafen.base.rxjava.schedulers.SchedulersProvider;
import com.oblafen.base.rxjava.transformer.ProgressTransformer;

import io.reactivex.Scheduler;

import java.util.concurrent.Executor;

public class RxActivity extends RxAppCompatActivity implements LifecycleProvider, ISchedulersProvider {

    @Override
    public final <T> LifecycleTransformer<T> bindToPause() {
        // bindUntilEvent completes the stream when the lifecycle emits PAUSE; for example, a
        // stream subscribed in onResume ends at the next onPause.
        return this.bindUntilEvent(ActivityEvent.PAUSE);
    }

    @Override
    public final <T> LifecycleTransformer<T> bindToStop() {
        return this.bindUntilEvent(ActivityEvent.STOP);
    }

    @Override
    public final <T> LifecycleTransformer<T> bindToDestroy() {
        return this.bindUntilEvent(ActivityEvent.DESTROY);
    }

    @Override
    public final <T> ProgressTransformer<T> bindProgressDialog(final String message, final boolean canceledOnBackPressed) {
        // Each call returns a fresh transformer with its own dialog field, so dismiss only closes
        // a dialog that the same instance showed.
        return new ProgressTransformer<T>() {

            // Assigned only inside the UI runnable and left null when show was skipped; dismiss
            // checks for that.
            private ProgressDialog progressDialog;

            @Override
            public void showProgressDialog() {
                // The finishing and destroyed check happens once, before posting; the runnable
                // itself does not repeat it.
                if (!RxActivity.this.isFinishing() && !RxActivity.this.isDestroyed()) {
                    // runOnUiThread runs the block at once on the main thread and posts it from
                    // any other thread.
                    RxActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = new ProgressDialog.Builder(RxActivity.this)
                                    .setMessage(message)
                                    .setCanceledOnTouchOutside(false)
                                    .setDialogBackPressedListener(new DialogBackPressedListener() {
                                        @Override
                                        public boolean onBackPressed() {
                                            // With canceledOnBackPressed false the listener
                                            // returns true without notifying anyone; otherwise it
                                            // calls backPressedCanceled first and then returns
                                            // false.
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
                    });
                }
            }

            @Override
            public void dismissProgressDialog() {
                // Only the destroyed state is checked, unlike show, so a finishing activity can
                // still close its dialog.
                if (RxActivity.this.isDestroyed()) {
                    return;
                }
                RxActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Covers a show that never created a dialog or a dialog already closed; a
                        // dismiss exception is printed instead of thrown, so teardown continues.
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

    @Override
    public final Scheduler subscribeOnDb() {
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

    /**
     * Not final, unlike most scheduler methods here, so subclasses may supply a different database
     * scheduler; trampolineToMain and threadPoolToMain are open in the same way.
     */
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
        // The executor is passed through unchanged, and its tasks run wherever SchedulersProvider
        // places them before results return to the main thread.
        return SchedulersProvider.executorToMain(executor);
    }
}
