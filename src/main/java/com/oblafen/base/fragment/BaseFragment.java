/*
 * Fragment base built on RxFragment. It adds a helper that builds, configures and shows a
 * ProgressTipDialog, then returns it so the caller can later call success, error or updateMessage.
 */
package com.oblafen.base.fragment;

import com.oblafen.base.dialog.DialogBackPressedListener;
import com.oblafen.base.dialog.ProgressTipDialog;
import com.oblafen.base.rxjava.lifecycle.view.RxFragment;

/**
 * App中Fragment的基类
 */
public class BaseFragment extends RxFragment {

    /**
     * 显示处理中提示对话框（点击外部不关闭）
     *
     * @param message             处理中的信息
     * @param backPressedListener 返回键监听，返回true时对话框不关闭
     */
    public ProgressTipDialog showLoadingProgressTipDialog(String message, DialogBackPressedListener backPressedListener) {
        ProgressTipDialog dialog = new ProgressTipDialog(getContext(), message);
        dialog.setCanceledOnTouchOutside(false);
        // A null listener keeps the default back behaviour, which cancels the dialog.
        dialog.setDialogBackPressedListener(backPressedListener);
        dialog.show();
        return dialog;
    }
}
