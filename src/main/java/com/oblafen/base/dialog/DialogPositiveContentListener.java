package com.oblafen.base.dialog;

/**
 * 带输入内容的对话框确定按钮监听
 */
public interface DialogPositiveContentListener {
    /**
     * @param content 输入的内容
     * @return true：对话框保持显示；false：关闭对话框
     */
    boolean onPositive(String content);
}
