/*
 * Help screen with two buttons; each opens a system page (startup management or per-app power
 * details) and then closes this screen.
 */
package com.oblafen.zwsh.callpermission;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.system.HuaweiSystemActivity;
import com.oblafen.zwsh.R;

/**
 * 华为后台运行帮助信息界面
 */
public class HuaweiRunningbackHelpActivity extends BaseActivity {

    private TextView btnStartupManager;
    private TextView btnPowerDetailsStartup;

    /**
     * All setup happens in onCreate: the layout, the toolbar, and two click handlers. No state is
     * refreshed on resume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huawei_runningback_settings_help);
        setToolbarView(findViewById(R.id.toolbarView));
        btnStartupManager = findViewById(R.id.btnStartupManager);
        btnPowerDetailsStartup = findViewById(R.id.btnPowerDetailsStartup);
        // Each handler starts its target page and then calls finish. Going back from that page
        // therefore skips this help screen and returns to whatever opened it.
        btnStartupManager.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                HuaweiSystemActivity.startStartupManagementActivity(HuaweiRunningbackHelpActivity.this);
                finish();
            }
        });
        btnPowerDetailsStartup.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                HuaweiSystemActivity.startDetailOfSoftConsumptionActivity(HuaweiRunningbackHelpActivity.this);
                finish();
            }
        });
    }

}
