/*
 * Each call screen reports itself to AppOperation after the base onStart and again after the base
 * onStop.
 */
package com.oblafen.activity;

import com.oblafen.util.AppOperation;
import com.oblafen.zwsh.activity.ParentActivity;

/**
 * 通话页面的基类：ParentActivity 的进度对话框，并登记页面是否在前台（AppOperation.isForeground）
 */
public class CallBaseActivity extends ParentActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // Together with the call in onStop, this marks the screen as started only between these
        // two lifecycle points.
        AppOperation.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppOperation.onActivityStopped(this);
    }
}
