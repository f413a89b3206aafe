package com.oblafen.base.dialog;

/**
 * 对话框返回键监听
 */
public interface DialogBackPressedListener {
    /**
     * @return true：消费返回键，对话框保持显示；false：按默认方式取消对话框
     */
    boolean onBackPressed();
}
