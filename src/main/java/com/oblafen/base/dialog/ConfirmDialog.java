/*
 * Message-only confirmation dialog assembled through its Builder, which writes into the single
 * dialog instance it creates and returns it from create. Clicks on the two buttons go to onClick,
 * which calls the matching no-argument listener and dismisses the dialog unless that listener
 * returns true. The Builder can also forward outside-touch cancelling and a back-key listener to
 * the base class.
 */
package com.oblafen.base.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.oblafen.base.R;

/**
 * 确认对话框：一段提示信息，取消和确定两个按钮。按钮监听返回false（或未设置监听）时关闭对话框
 */
public class ConfirmDialog extends BaseAlertDialog implements View.OnClickListener {

    private final TextView tvMessage;
    private DialogPositiveListener dialogPositiveListener;
    private DialogNegativeListener dialogNegativeListener;

    private ConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_confirm);
        // Takes 82% of the screen width, with the height wrapping the content.
        setWindowLayoutRatio(0.82f, 0.0f);
        tvMessage = findViewById(R.id.tvMessage);
        findViewById(R.id.btnNegative).setOnClickListener(this);
        findViewById(R.id.btnPositive).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPositive) {
            // Dismissal depends only on the listener: null or false closes the dialog, and true
            // leaves it showing.
            if (dialogPositiveListener == null || !dialogPositiveListener.onPositive()) dismiss();
        } else if (v.getId() == R.id.btnNegative) {
            if (dialogNegativeListener == null || !dialogNegativeListener.onNegative()) dismiss();
        }
    }

    public static class Builder {
        private final ConfirmDialog dialog;

        public Builder(Context context) {
            dialog = new ConfirmDialog(context);
        }

        public Builder setMessage(String message) {
            dialog.tvMessage.setText(message);
            return this;
        }

        public Builder setMessageTextColor(int color) {
            dialog.tvMessage.setTextColor(color);
            return this;
        }

        /**
         * Passes straight to Dialog.setCanceledOnTouchOutside. With false, touches outside the
         * window no longer cancel the dialog.
         */
        public Builder setCanceledOnTouchOutside(boolean cancel) {
            dialog.setCanceledOnTouchOutside(cancel);
            return this;
        }

        public Builder setDialogPositiveListener(DialogPositiveListener listener) {
            dialog.dialogPositiveListener = listener;
            return this;
        }

        public Builder setDialogNegativeListener(DialogNegativeListener listener) {
            dialog.dialogNegativeListener = listener;
            return this;
        }

        public Builder setDialogBackPressedListener(DialogBackPressedListener listener) {
            dialog.setDialogBackPressedListener(listener);
            return this;
        }

        /**
         * Returns the same instance on each call. The Builder keeps no copy of its own.
         */
        public ConfirmDialog create() {
            return dialog;
        }
    }
}
