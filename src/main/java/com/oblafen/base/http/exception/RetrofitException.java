/*
 * Checked exception built only through create. create maps the setup error codes 2102 to 2104 to
 * fixed texts, and any other code to a generic text that includes the code.
 */
package com.oblafen.base.http.exception;

/**
 * 平台接口未能建立的原因
 */
public class RetrofitException extends Exception {

    private RetrofitException(String message) {
        super(message);
    }

    public static RetrofitException create(int code) {
        switch (code) {
            case 2102:
                return new RetrofitException("平台接口未初始化");
            case 2103:
                return new RetrofitException("平台地址为空");
            case 2104:
                return new RetrofitException("平台地址无效");
            default:
                return new RetrofitException("平台接口异常（" + code + "）");
        }
    }
}
