package com.oblafen.activity;

import com.oblafen.base.activity.BaseActivity;
import com.oblafen.util.AppOperation;

/**
 * 通话页面的基类：可在任意线程调用的进度对话框，并登记页面是否在前台（AppOperation.isForeground）
 */
public class CallBaseActivity extends BaseActivity {
    private ProgressCircleDialog progressCircleDialog;

    @Override
    protected void onStart() {
        super.onStart();
        AppOperation.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppOperation.onActivityStopped(this);
    }

    public void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressCircleDialog == null) {
                    progressCircleDialog = new ProgressCircleDialog(CallBaseActivity.this);
                }
                progressCircleDialog.show();
            }
        });
    }

    public void cancelProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressCircleDialog != null) {
                    progressCircleDialog.dimiss();
                }
            }
        });
    }
}
