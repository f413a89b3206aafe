/*
 * Shows the device's push registration state and opens the per-channel push test screens. On
 * creation it displays the WebSocket address and live connection state, subscribing to
 * WebSocketManager state changes and unsubscribing in onDestroy. It reads PushTokenInfo once to
 * fill a brand section and a TPNS section with token, register time, upload time and upload
 * result, and wires copy buttons and test entries for each. A test entry first asks for a password
 * in a dialog and only on a match opens the matching test activity with the token captured at
 * creation.
 */
package com.oblafen.zwsh.activity.pushtest;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblafen.base.AppManager;
import com.oblafen.base.activity.BaseActivity;
import com.oblafen.base.dialog.DialogPositiveContentListener;
import com.oblafen.base.dialog.DialogPositiveListener;
import com.oblafen.base.dialog.PasswordDialog;
import com.oblafen.base.listener.ThrottleFirstClickListener;
import com.oblafen.base.preferences.PushTokenInfo;
import com.oblafen.base.utils.StringUtils;
import com.oblafen.base.utils.ToastUtils;
import com.oblafen.zwsh.R;
import com.oblafen.zwsh.push.PushBrand;
import com.oblafen.zwsh.websocket.SocketState;
import com.oblafen.zwsh.websocket.WebSocketManager;

public class PushInfoActivity extends BaseActivity {

    private static final String TAG = "PushInfoActivity";

    private ImageView ivWebSocketState;
    private TextView tvWebSocketAddress;

    private TextView tvBrandType;
    private TextView tvBrandToken;
    private ImageButton btnCopyBrandToken;
    private TextView tvBrandRegisterTime;
    private TextView tvBrandUploadTime;
    private TextView tvBrandUploadResult;
    private ViewGroup layoutBrandPushTest;

    private TextView tvTpnsToken;
    private ImageButton btnCopyTpnsToken;
    private TextView tvTpnsRegisterTime;
    private TextView tvTpnsUploadTime;
    private TextView tvTpnsUploadResult;
    private ViewGroup layoutTpnsPushTest;

    /**
     * Kept as a field so the same instance can be removed in onDestroy; being an inner class, it
     * references this activity until removed.
     */
    private WebSocketStateListener webSocketStateListener = new WebSocketStateListener();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_info);
        setToolbarView(findViewById(R.id.toolbarView));
        initView();
        initData();
    }

    private void initView() {
        ivWebSocketState = findViewById(R.id.ivWebSocketState);
        tvWebSocketAddress = findViewById(R.id.tvWebSocketAddress);

        tvBrandType = findViewById(R.id.tvBrandType);
        tvBrandToken = findViewById(R.id.tvBrandToken);
        btnCopyBrandToken = findViewById(R.id.btnCopyBrandToken);
        tvBrandRegisterTime = findViewById(R.id.tvBrandRegisterTime);
        tvBrandUploadTime = findViewById(R.id.tvBrandUploadTime);
        tvBrandUploadResult = findViewById(R.id.tvBrandUploadResult);
        layoutBrandPushTest = findViewById(R.id.layoutBrandPushTest);

        tvTpnsToken = findViewById(R.id.tvTpnsToken);
        btnCopyTpnsToken = findViewById(R.id.btnCopyTpnsToken);
        tvTpnsRegisterTime = findViewById(R.id.tvTpnsRegisterTime);
        tvTpnsUploadTime = findViewById(R.id.tvTpnsUploadTime);
        tvTpnsUploadResult = findViewById(R.id.tvTpnsUploadResult);
        layoutTpnsPushTest = findViewById(R.id.layoutTpnsPushTest);
    }

    private void initData() {
        tvWebSocketAddress.setText(AppManager.getUserInfo().getWebsocketUrl());
        // The current state is applied before the listener is added, so the icon is set even if no
        // change event ever arrives.
        updateWebSocketState(WebSocketManager.getWebSocketState());
        WebSocketManager.addStateListener(webSocketStateListener);

        // Values are read once here; the click handlers below capture brandType, brandToken and
        // tpnsToken as they are now, so later changes to the stored info do not reach them until
        // the screen is recreated.
        PushTokenInfo info = AppManager.getPushTokenInfo();
        String brandType = info.getBrandType();
        tvBrandType.setText(brandType);
        String brandToken = info.getBrandToken();
        // Without a token the register result is shown in its place, so the field shows the
        // registration outcome instead of staying blank.
        if (TextUtils.isEmpty(brandToken)) {
            tvBrandToken.setText(info.getBrandRegisterResult());
        } else {
            tvBrandToken.setText(brandToken);
        }
        layoutBrandPushTest.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                showPushPasswordConfirmDialog(brandType, new DialogPositiveListener() {
                    @Override
                    public boolean onPositive() {
                        // The value returned here is not used, because
                        // showPushPasswordConfirmDialog calls onPositive and discards its result.
                        startBrandPushTestActivity(brandType, brandToken);
                        return false;
                    }
                });

            }
        });
        tvBrandRegisterTime.setText(info.getBrandRegisterTime());
        tvBrandUploadTime.setText(info.getBrandUploadTime());
        tvBrandUploadResult.setText(info.getBrandUploadResult());

        String tpnsToken = info.getTpnsToken();
        if (!TextUtils.isEmpty(tpnsToken)) {
            tvTpnsToken.setText(tpnsToken);
        } else {
            tvTpnsToken.setText(info.getTpnsRegisterResult());
        }
        layoutTpnsPushTest.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                // The TPNS entry passes PushBrand.TPNS.name as the dialog's brand argument, while
                // the brand entry passes the stored brandType.
                showPushPasswordConfirmDialog(PushBrand.TPNS.name, new DialogPositiveListener() {
                    @Override
                    public boolean onPositive() {
                        TpnsPushTestActivity.start(PushInfoActivity.this, tpnsToken);
                        return false;
                    }
                });
            }
        });
        tvTpnsRegisterTime.setText(info.getTpnsRegisterTime());
        tvTpnsUploadTime.setText(info.getTpnsUploadTime());
        tvTpnsUploadResult.setText(info.getTpnsUploadResult());


        btnCopyBrandToken.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                // Copy does nothing, with no toast, when the token is empty, even though the field
                // may be showing the register result text.
                if (!TextUtils.isEmpty(brandToken)) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("brandToken", brandToken == null ? "" : brandToken);
                    cm.setPrimaryClip(clipData);
                    ToastUtils.show("复制成功");
                }
            }
        });

        btnCopyTpnsToken.setOnClickListener(new ThrottleFirstClickListener() {
            @Override
            public void onThrottleFirstClick(View v) {
                if (!TextUtils.isEmpty(tpnsToken)) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("tpnsToken", tpnsToken == null ? "" : tpnsToken);
                    cm.setPrimaryClip(clipData);
                    ToastUtils.show("复制成功");
                }
            }
        });

        //对应的推送品牌通道AppId有值，才显示相应推送品牌测试操作选项
        //华为 AppId
        String huaweiAppId = "";
        //Oppo AppId
        String oppoAppId = "";
        //Vivo AppId
        String vivoAppId = "";
        //小米 AppId
        String xiaomiAppId = "";
        // && binds tighter than ||, so each line is one brand-and-app-id pair. The brand section
        // is shown only when the stored brandType names a brand whose app id string here is
        // non-empty; otherwise it is hidden, including for brand types not listed.
        if (TextUtils.equals(PushBrand.HUAWEI.name, brandType) && !TextUtils.isEmpty(huaweiAppId) ||
                TextUtils.equals(PushBrand.XIAOMI.name, brandType) && !TextUtils.isEmpty(xiaomiAppId) ||
                TextUtils.equals(PushBrand.OPPO.name, brandType) && !TextUtils.isEmpty(oppoAppId) ||
                TextUtils.equals(PushBrand.VIVO.name, brandType) && !TextUtils.isEmpty(vivoAppId)) {
            layoutBrandPushTest.setVisibility(View.VISIBLE);
        } else {
            layoutBrandPushTest.setVisibility(View.GONE);
        }
        String tpnsAppId = "";
        // The TPNS test entry follows the same rule, using its own app id string.
        if (!TextUtils.isEmpty(tpnsAppId)) {
            layoutTpnsPushTest.setVisibility(View.VISIBLE);
        } else {
            layoutTpnsPushTest.setVisibility(View.GONE);
        }

    }

    //打开推送测试Activity前需要输入密码
    private void showPushPasswordConfirmDialog(String brandType, DialogPositiveListener listener) {
        // Builds a password dialog. On a match with the expected value held in password, the
        // listener runs if one was given and false is returned; on a mismatch a "密码错误" toast is
        // shown and true is returned.
        PasswordDialog dialog = new PasswordDialog.Builder(this)
                .setTitle("密码验证")
                .setDialogPositiveContentListener(new DialogPositiveContentListener() {

                    private String password = StringUtils.trimNull(brandType);

                    @Override
                    public boolean onPositive(String content) {
                        if (TextUtils.equals(password, content)) {
                            if (listener != null) {
                                listener.onPositive();
                            }
                            return false;
                        }
                        ToastUtils.show("密码错误");
                        return true;
                    }
                })
                .create();
        dialog.show();
    }

    //进入相应的推送品牌测试Activity
    private void startBrandPushTestActivity(String brandType, String brandToken) {
        // Dispatches on the brand name to the four brand test screens, passing the captured token.
        // Any other brand, including null since TextUtils.equals accepts null, shows an
        // unsupported toast.
        if (TextUtils.equals(PushBrand.HUAWEI.name, brandType)) {
            HuaweiPushTestActivity.start(this, brandToken);
        } else if (TextUtils.equals(PushBrand.XIAOMI.name, brandType)) {
            XiaomiPushTestActivity.start(this, brandToken);
        } else if (TextUtils.equals(PushBrand.OPPO.name, brandType)) {
            OppoPushTestActivity.start(this, brandToken);
        } else if (TextUtils.equals(PushBrand.VIVO.name, brandType)) {
            VivoPushTestActivity.start(this, brandToken);
        } else {
            ToastUtils.show("暂不支持");
        }

    }

    /**
     * Maps a socket state to a status icon: null hides it, and login or connect in progress shows
     * the progress icon. Either failure shows the error icon, connected shows the connected icon,
     * and every other state falls to the disconnected icon.
     */
    private void updateWebSocketState(SocketState state) {
        if (state == null) {
            ivWebSocketState.setVisibility(View.GONE);
            return;
        }
        int stateRes;
        switch (state) {
            case LOGINNING:
            case CONNECTING:
                stateRes = R.drawable.call_register_state_progress;
                break;
            case LOGIN_FAILED:
            case CONNECT_ERROR:
                stateRes = R.drawable.call_register_state_error;
                break;
            case CONNECTED:
                stateRes = R.drawable.call_register_state_connected;
                break;
            // Any other SocketState value not named above lands here and is shown as disconnected.
            default:
                stateRes = R.drawable.call_register_state_disconnected;
                break;
        }
        ivWebSocketState.setImageResource(stateRes);
        ivWebSocketState.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Removes the same instance added in initData, keeping the add and remove calls paired
        // over the activity's lifetime.
        WebSocketManager.removeStateListener(webSocketStateListener);
        super.onDestroy();
    }

    /**
     * Forwards each state change to updateWebSocketState; it is a non-static inner class so it can
     * reach the activity's views.
     */
    public class WebSocketStateListener implements WebSocketManager.StateListener {

        @Override
        public void onStateChanged(SocketState state) {
            updateWebSocketState(state);
        }
    }
}
