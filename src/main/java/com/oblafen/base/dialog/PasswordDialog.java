/*
 * Password prompt built through its Builder. The positive button hands the current text of the
 * input field to the content listener, and the negative button always dismisses without consulting
 * any listener.
 */
package com.oblafen.base.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.oblafen.base.R;

/**
 * 密码输入对话框。确定时把输入内容交给监听，监听返回true时对话框保持显示（如密码错误），否则关闭
 */
public class PasswordDialog extends BaseAlertDialog implements View.OnClickListener {

    private final TextView tvTitle;
    private final EditText etPassword;
    private DialogPositiveContentListener positiveContentListener;

    private PasswordDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_password);
        setWindowLayoutRatio(0.82f, 0.0f);
        tvTitle = findViewById(R.id.tvTitle);
        etPassword = findViewById(R.id.etPassword);
        findViewById(R.id.btnNegative).setOnClickListener(this);
        findViewById(R.id.btnPositive).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPositive) {
            // The text is read at click time. An empty field yields an empty string, which is
            // still passed to the listener.
            String content = etPassword.getText().toString();
            // Returning true keeps the prompt open, for instance so that a wrong password can be
            // retyped. A null listener or a false return dismisses it.
            if (positiveContentListener == null || !positiveContentListener.onPositive(content)) dismiss();
        } else if (v.getId() == R.id.btnNegative) {
            dismiss();
        }
    }

    public static class Builder {
        private final PasswordDialog dialog;

        public Builder(Context context) {
            dialog = new PasswordDialog(context);
        }

        public Builder setTitle(String title) {
            dialog.tvTitle.setText(title);
            return this;
        }

        public Builder setDialogPositiveContentListener(DialogPositiveContentListener listener) {
            dialog.positiveContentListener = listener;
            return this;
        }

        /**
         * Returns the instance made in the Builder constructor.
         */
        public PasswordDialog create() {
            return dialog;
        }
    }
}
