/*
 * Confirmation dialog with a title, a message and a checkbox, built only through the nested
 * Builder because the constructor is private. The Builder writes straight into the dialog's views
 * and listener fields, and create hands back that same instance, so one Builder yields one dialog.
 * On either button, onClick reads the checkbox state and passes it to the matching listener. The
 * dialog is dismissed unless that listener returns true.
 */
package com.oblafen.base.dialog;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblafen.base.R;

/**
 * 带标题和复选框的确认对话框，按钮监听会收到复选框的选中状态。监听返回false（或未设置监听）时关闭对话框
 */
public class ConfirmCheckboxDialog extends BaseAlertDialog implements View.OnClickListener {

    private final TextView tvTitle;
    private final TextView tvMessage;
    private final CheckBox checkbox;
    private DialogCheckboxPositiveListener positiveListener;
    private DialogCheckboxNegativeListener negativeListener;

    private ConfirmCheckboxDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_confirm_checkbox);
        // Takes 82% of the screen width. A height ratio of 0 makes the height wrap the content.
        setWindowLayoutRatio(0.82f, 0.0f);
        tvTitle = findViewById(R.id.tvTitle);
        tvMessage = findViewById(R.id.tvMessage);
        checkbox = findViewById(R.id.checkbox);
        findViewById(R.id.btnNegative).setOnClickListener(this);
        findViewById(R.id.btnPositive).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The state is read at click time, so the listener sees whatever the user left ticked,
        // including a value preset by setCheckboxChecked.
        boolean checked = checkbox.isChecked();
        if (v.getId() == R.id.btnPositive) {
            // A null listener or a false return dismisses the dialog. Only a true return keeps it
            // open, for example to validate before closing.
            if (positiveListener == null || !positiveListener.onPositive(checked)) dismiss();
        } else if (v.getId() == R.id.btnNegative) {
            if (negativeListener == null || !negativeListener.onNegative(checked)) dismiss();
        }
    }

    public static class Builder {
        private final ConfirmCheckboxDialog dialog;

        public Builder(Context context) {
            dialog = new ConfirmCheckboxDialog(context);
        }

        public Builder setTitle(String title) {
            dialog.tvTitle.setText(title);
            return this;
        }

        public Builder setMessage(String message) {
            dialog.tvMessage.setText(message);
            return this;
        }

        public Builder setCheckboxText(String text) {
            dialog.checkbox.setText(text);
            return this;
        }

        public Builder setCheckboxChecked(boolean checked) {
            dialog.checkbox.setChecked(checked);
            return this;
        }

        public Builder setDialogCheckboxPositiveListener(DialogCheckboxPositiveListener listener) {
            dialog.positiveListener = listener;
            return this;
        }

        public Builder setDialogCheckboxNegativeListener(DialogCheckboxNegativeListener listener) {
            dialog.negativeListener = listener;
            return this;
        }

        /**
         * Returns the dialog made in the Builder constructor. Calling create twice returns the
         * same object, and setters called after create still change it.
         */
        public ConfirmCheckboxDialog create() {
            return dialog;
        }
    }
}
