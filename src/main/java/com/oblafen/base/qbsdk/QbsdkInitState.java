package com.oblafen.base.qbsdk;

/**
 * Stages of the X5 (TBS) kernel set-up, with their display text.
 */
public enum QbsdkInitState {
    INITIALIZING("初始化中"),
    DOWNLOADING("内核下载中"),
    DOWNLOADED("内核下载完成"),
    INSTALLED("内核安装完成"),
    CORE_FINISHED("内核初始化完成"),
    VIEW_FINISHED("初始化完成");

    private final String message;

    QbsdkInitState(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
