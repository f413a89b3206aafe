/*
 * Spinner dialog that stays up on outside touches. Its message line stays hidden until one of the
 * two text methods shows the dialog with text; one of them allows dismissal by the back key and
 * the other blocks it.
 */
package com.oblafen.activity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.oblafen.base.R;
import com.oblafen.base.dialog.BaseAlertDialog;

/**
 * 转圈进度对话框，可带一段提示文本
 */
public class ProgressCircleDialog extends BaseAlertDialog {

    private final TextView tvMessage;

    public ProgressCircleDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_progress);
        tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);
        setCanceledOnTouchOutside(false);
    }

    public void showProgressText(String text) {
        setCancelable(true);
        showText(text);
    }

    public void showProgressTextNoCancel(String text) {
        setCancelable(false);
        showText(text);
    }

    private void showText(String text) {
        tvMessage.setText(text);
        tvMessage.setVisibility(View.VISIBLE);
        show();
    }

    /**
     * Checking first lets callers dismiss without knowing whether the dialog was ever shown.
     */
    public void dismissIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }
}
