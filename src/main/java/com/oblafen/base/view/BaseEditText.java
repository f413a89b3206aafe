/*
 * An EditText that adds a trimmed-text accessor. Its only constructor takes an AttributeSet, which
 * is the one used when inflating from a layout.
 */
package com.oblafen.base.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 输入框
 */
public class BaseEditText extends AppCompatEditText {

    public BaseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 获取去掉首尾空白的输入内容
     */
    public String getTextTrim() {
        return getText().toString().trim();
    }
}
