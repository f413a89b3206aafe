/*
 * Account settings menu that shows the user's phone number and opens screens to change the phone,
 * change the password or request account logoff. onCreate binds the views first, then attaches
 * click listeners and fills in data, because both later steps use the fields set in initView.
 */
package com.oblafen.zwsh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblafen.base.AppManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.zwsh.R;

public class AccountSettingsActivity extends BaseActivity {

    private View layoutChangePhone, layoutChangePwd, layoutAccountLogoff;
    private TextView tvSrcPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        initView();
        initClick();
        initData();
    }

    public void initView() {
        setToolbarView(findViewById(R.id.toolbarView));
        layoutChangePhone = findViewById(R.id.layoutChangePhone);
        layoutChangePwd = findViewById(R.id.layoutChangePwd);
        layoutAccountLogoff = findViewById(R.id.layoutAccountLogoff);
        tvSrcPhone = findViewById(R.id.tvSrcPhone);
    }

    public void initClick() {
        // Each row starts its own activity from a ThrottleFirstClickListener and passes no extras.
        layoutChangePhone.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View view) {
                Intent intent = new Intent(AccountSettingsActivity.this, ChangePhoneActivity.class);
                startActivity(intent);
            }
        });

        layoutChangePwd.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View view) {
                Intent intent = new Intent(AccountSettingsActivity.this, ChangePwdActivity.class);
                startActivity(intent);
            }
        });

        layoutAccountLogoff.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View view) {
                Intent intent = new Intent(AccountSettingsActivity.this, AccountLogoffActivity.class);
                startActivity(intent);
            }
        });

    }

    private void initData() {
        // The phone number is read from AppManager's stored user info only in onCreate. It is not
        // refreshed on return from ChangePhoneActivity.
        tvSrcPhone.setText(AppManager.getUserInfo().getPhone());
    }

}
