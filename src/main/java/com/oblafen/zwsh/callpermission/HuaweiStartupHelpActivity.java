/*
 * Shows a help screen whose two buttons each open a system settings screen and then close this
 * activity: one calls HuaweiSystemActivity.startStartupManagementActivity, the other
 * SystemActivity.startApplicationDetailsActivity.
 */
package com.oblafen.zwsh.callpermission;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.system.HuaweiSystemActivity;
import com.oblafen.base.system.SystemActivity;
import com.oblafen.base.view.ToolbarView;
import com.oblafen.zwsh.R;

/**
 * Describe：华为手机自动启动设置引导
 */
public class HuaweiStartupHelpActivity extends BaseActivity {

    private TextView btnStartupManager;
    private TextView btnPowerDetailsStartup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huawei_startup_settings_help);

        final ToolbarView toolbarView = findViewById(R.id.toolbarView);
        setToolbarView(toolbarView);

        btnStartupManager = findViewById(R.id.btnStartupManager);
        btnPowerDetailsStartup = findViewById(R.id.btnPowerDetailsStartup);

        btnStartupManager.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                HuaweiSystemActivity.startStartupManagementActivity(HuaweiStartupHelpActivity.this);
                // Finishing right after launching the settings screen means that leaving settings
                // returns to whatever opened this help page, not to the page itself.
                finish();
            }
        });

        btnPowerDetailsStartup.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                SystemActivity.startApplicationDetailsActivity(HuaweiStartupHelpActivity.this);
                // Same pattern as the other button: once a settings screen has been opened, the
                // help page is no longer on the back stack.
                finish();
            }
        });
    }

}
