package com.oblafen.base.dialog;

/**
 * 对话框确定按钮监听
 */
public interface DialogPositiveListener {
    /**
     * @return true：对话框保持显示；false：关闭对话框
     */
    boolean onPositive();
}
