/*
 * Spinner dialog with a message, built through its Builder. It has no buttons, so closing is left
 * to the caller's dismiss, to the back key (subject to a back-pressed listener), or to outside
 * touches when those are allowed.
 */
package com.oblafen.base.dialog;

import android.content.Context;
import android.widget.TextView;

import com.oblafen.base.R;

/**
 * 进度对话框：转圈和一段提示信息
 */
public class ProgressDialog extends BaseAlertDialog {

    private final TextView tvMessage;

    private ProgressDialog(Context context) {
        super(context);
        // There is no setWindowLayoutRatio call here, so the window keeps the size its layout and
        // theme give it.
        setContentView(R.layout.dialog_progress);
        tvMessage = findViewById(R.id.tvMessage);
    }

    public static class Builder {
        private final ProgressDialog dialog;

        public Builder(Context context) {
            dialog = new ProgressDialog(context);
        }

        public Builder setMessage(String message) {
            dialog.tvMessage.setText(message);
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            dialog.setCanceledOnTouchOutside(cancel);
            return this;
        }

        public Builder setDialogBackPressedListener(DialogBackPressedListener listener) {
            dialog.setDialogBackPressedListener(listener);
            return this;
        }

        public ProgressDialog create() {
            return dialog;
        }
    }
}
