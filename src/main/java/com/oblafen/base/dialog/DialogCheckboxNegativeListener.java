package com.oblafen.base.dialog;

/**
 * 带复选框的对话框取消按钮监听
 */
public interface DialogCheckboxNegativeListener {
    /**
     * @param checked 复选框是否选中
     * @return true：对话框保持显示；false：关闭对话框
     */
    boolean onNegative(boolean checked);
}
