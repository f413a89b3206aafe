/*
 * Base activity that owns one lazily created progress dialog and a container of subscriptions that
 * is emptied on destroy. Every dialog method posts its work with runOnUiThread, so it may be
 * called from any thread, and all of them act on the same dialog instance.
 */
package com.oblafen.zwsh.activity;

import android.os.Bundle;

import com.oblafen.activity.ProgressCircleDialog;
import com.oblafen.base.activity.BaseActivity;

import io.reactivex.disposables.CompositeDisposable;

public class ParentActivity extends BaseActivity {
    //加载对话框
    private ProgressCircleDialog progressCircleDialog;
    //事件注册器（在onDestroy中清空事件）
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 显示进度条对话框
     */
    public void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created on first use and then reused by all three show methods and
                // by cancelProgressDialog.
                if (progressCircleDialog == null) {
                    progressCircleDialog = new ProgressCircleDialog(ParentActivity.this);
                }
                progressCircleDialog.show();
            }
        });
    }

    /**
     * 显示进度条对话框，可输入文本
     *
     * @param strProgressText 对话框文本
     */
    public void showProgressDialog(final String strProgressText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressCircleDialog == null) {
                    progressCircleDialog = new ProgressCircleDialog(ParentActivity.this);
                }
                progressCircleDialog.showProgressText(strProgressText);
            }
        });
    }

    /**
     * 显示进度条对话框，可输入文本（对话框不可取消）
     *
     * @param strProgressText 对话框文本
     */
    public void showProgressDialogNoCancel(final String strProgressText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressCircleDialog == null) {
                    progressCircleDialog = new ProgressCircleDialog(ParentActivity.this);
                }
                progressCircleDialog.showProgressTextNoCancel(strProgressText);
            }
        });
    }

    /**
     * 取消进度条对话框
     */
    public void cancelProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null means no show method has run yet, so there is nothing to dismiss.
                if (progressCircleDialog != null) {
                    progressCircleDialog.dismissIfShowing();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelProgressDialog();
        // clear() disposes every subscription subclasses added but, unlike dispose(), leaves the
        // container usable.
        compositeDisposable.clear();
    }
}
