/*
 * Base fragment for call screens, built on RxFragment, that adds showToast to pass text to
 * ToastUtils.
 */
package com.oblafen.fragment;

import com.oblafen.base.rxjava.lifecycle.view.RxFragment;
import com.oblafen.base.utils.ToastUtils;

/**
 * 通话界面的 Fragment 基类
 */
public class CallFragment extends RxFragment {

    public void showToast(String message) {
        ToastUtils.show(message);
    }
}
