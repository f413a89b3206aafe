package com.oblafen.base.dialog;

/**
 * 带复选框的对话框确定按钮监听
 */
public interface DialogCheckboxPositiveListener {
    /**
     * @param checked 复选框是否选中
     * @return true：对话框保持显示；false：关闭对话框
     */
    boolean onPositive(boolean checked);
}
