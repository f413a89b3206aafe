package com.oblafen.base.dialog;

/**
 * 对话框取消按钮监听
 */
public interface DialogNegativeListener {
    /**
     * @return true：对话框保持显示；false：关闭对话框
     */
    boolean onNegative();
}
