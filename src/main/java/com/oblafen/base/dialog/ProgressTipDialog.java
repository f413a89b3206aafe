/*
 * Busy indicator that turns into a result tip. It starts with a spinner and a message, and
 * updateMessage changes the text. success or error then swaps the spinner for an icon and closes
 * the dialog after TIP_SHOW_MILLIS. Both result methods go through showTip, and the auto-close
 * uses dismiss, so any dismiss listener fires as usual.
 */
package com.oblafen.base.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblafen.base.R;

/**
 * 处理中提示对话框：先转圈显示处理信息，success/error后换成结果图标和信息，停留TIP_SHOW_MILLIS后自动关闭
 * （关闭时照常回调OnDismissListener）
 */
public class ProgressTipDialog extends BaseAlertDialog {

    /**
     * The result icon and message stay on screen for 1.5 seconds.
     */
    private static final long TIP_SHOW_MILLIS = 1500;

    private final View progressBar;
    private final ImageView ivState;
    private final TextView tvMessage;

    public ProgressTipDialog(Context context, String message) {
        super(context);
        setContentView(R.layout.dialog_progress_tip);
        progressBar = findViewById(R.id.progressBar);
        ivState = findViewById(R.id.ivState);
        tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setText(message);
    }

    /**
     * 更新处理中的信息
     */
    public void updateMessage(String message) {
        tvMessage.setText(message);
    }

    /**
     * 显示成功信息后自动关闭
     */
    public void success(String message) {
        showTip(R.drawable.base_tip_success, message);
    }

    /**
     * 显示失败信息后自动关闭
     */
    public void error(String message) {
        showTip(R.drawable.base_tip_error, message);
    }

    private void showTip(int iconRes, String message) {
        progressBar.setVisibility(View.GONE);
        ivState.setImageResource(iconRes);
        ivState.setVisibility(View.VISIBLE);
        tvMessage.setText(message);
        // Posting on the message view runs dismiss on the UI thread 1500 ms later. Each success or
        // error call posts its own delayed dismiss.
        tvMessage.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, TIP_SHOW_MILLIS);
    }
}
