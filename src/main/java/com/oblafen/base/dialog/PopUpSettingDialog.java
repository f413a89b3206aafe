/*
 * Shows a dialog that asks the user to grant a background-popup or floating-window permission so
 * the app can show its answer screen while it runs in the background. On confirm, the dialog opens
 * a settings screen. Callers get an instance from Builder, which uses the private constructor and
 * applies the outside-touch flag. onCreate inflates the layout, then binds the views, then fills
 * in the message. Both buttons dismiss the dialog, and only the positive one goes on to open
 * settings.
 */
package com.oblafen.base.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.oblafen.base.R;
import com.oblafen.base.system.SystemActivity;
import com.oblafen.base.utils.DeviceHelper;
import com.oblafen.base.utils.Utils;

public class PopUpSettingDialog extends BaseAlertDialog implements View.OnClickListener {

    private TextView tvMessage;
    private TextView btnNegative;
    private TextView btnPositive;

    private PopUpSettingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowLayoutRatio(0.82f, 0.0f);
        setContentView(R.layout.dialog_background_popup);
        // initView must run before initData because initData writes into tvMessage, which stays
        // null until initView looks it up.
        initView();
        initData();
    }

    private void initView() {
        tvMessage = findViewById(R.id.tvMessage);
        btnNegative = findViewById(R.id.btnNegative);
        btnNegative.setOnClickListener(this);
        btnPositive = findViewById(R.id.btnPositive);
        btnPositive.setOnClickListener(this);
    }

    private void initData() {
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append("在设置-应用-");
        msgBuilder.append(Utils.getString(R.string.app_name));
        msgBuilder.append("-权限中开启");
        // The permission name depends on the device. MIUI, Oppo and Vivo devices get the "allow
        // background popup" wording, and every other device gets the "floating window" wording.
        if (DeviceHelper.isMIUI() || DeviceHelper.isOppo() || DeviceHelper.isVivo()) {
            msgBuilder.append("允许后台弹窗");
        } else {
            msgBuilder.append("悬浮窗");
        }
        msgBuilder.append("权限，后台运行才能弹出接听界面");
        tvMessage.setText(msgBuilder.toString());
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnNegative) {
            dismiss();
        } else if (viewId == R.id.btnPositive) {
            // The dialog is dismissed before the settings screen is started, so it is not still
            // open when the user comes back.
            dismiss();
            startEnableBackgroundPopupActivity();
        }
    }

    private void startEnableBackgroundPopupActivity() {
        // Only Huawei devices try the system overlay-permission screen for this package directly.
        // If starting that screen throws, the permissions screen in SystemActivity is used
        // instead, as it is on every other device.
        if (DeviceHelper.isHuawei()) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            } catch (Exception e) {
                SystemActivity.startPermissionsActivity(context);
            }
        } else {
            SystemActivity.startPermissionsActivity(context);
        }
    }

    /**
     * Collects options before the dialog exists. canceledOnTouchOutside defaults to false, so a
     * tap outside the dialog does not close it unless the caller sets it.
     */
    public static class Builder {

        private Context context;
        private boolean canceledOnTouchOutside = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.canceledOnTouchOutside = cancel;
            return this;
        }

        public PopUpSettingDialog create() {
            PopUpSettingDialog dialog = new PopUpSettingDialog(context);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            return dialog;
        }
    }
}
