/*
 * Checked exception that pairs a platform error code with its message. getMessageByCode turns a
 * code into display text, using a generic text that quotes the code for any code it does not know.
 */
package com.oblafen.base.http.exception;

/**
 * 平台接口的业务错误：错误码和提示内容
 */
public class ApiException extends Exception {
    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return "ApiException(" + code + "): " + getMessage();
    }

    public static String getMessageByCode(int code) {
        switch (code) {
            case 10004:
                return "服务器返回数据为空";
            default:
                return "未知错误（" + code + "）";
        }
    }
}
