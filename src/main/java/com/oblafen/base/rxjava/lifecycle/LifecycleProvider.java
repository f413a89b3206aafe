/*
 * Contract for screens that end Rx streams at pause, stop or destroy and that wrap a stream with a
 * progress dialog.
 */
package com.oblafen.base.rxjava.lifecycle;

import com.trello.rxlifecycle3.LifecycleTransformer;
import com.oblafen.base.rxjava.transformer.ProgressTransformer;

public interface LifecycleProvider {

    <T> LifecycleTransformer<T> bindToPause();

    <T> LifecycleTransformer<T> bindToStop();

    <T> LifecycleTransformer<T> bindToDestroy();

    <T> ProgressTransformer<T> bindProgressDialog(String message, boolean canceledOnBackPressed);
}
