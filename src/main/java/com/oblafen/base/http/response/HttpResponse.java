/*
 * Wraps one platform reply together with a local flag that says whether a reply was actually read.
 * isSucceed needs both that flag and result code 1. HttpObserver builds a failed instance itself
 * when an error occurs, so message then holds a local error text rather than the platform's.
 */
package com.oblafen.base.http.response;

/**
 * 平台响应 {"resultcode": 1, "message": "...", "data": ...}，data 由 PlatformConverterFactory 解密。
 * resultcode：1 成功，0 失败（message 说明原因），-1 平台服务异常；个别接口另有约定（如查询注册：1 未注册，2 已注册）。
 */
public class HttpResponse<T> {
    private static final int RESULT_SUCCEED = 1;
    private static final int RESULT_SERVER_EXCEPTION = -1;

    private int resultcode;
    private String message;
    private T data;
    /**
     * 收到并读出了平台的响应
     */
    private transient boolean httpSucceed;

    /**
     * A response whose flag was never set counts as failed even when resultcode is 1, so whoever
     * builds one from a received reply must call setHttpSucceed(true).
     */
    public boolean isSucceed() {
        return httpSucceed && resultcode == RESULT_SUCCEED;
    }

    public boolean isHttpSucceed() {
        return httpSucceed;
    }

    public void setHttpSucceed(boolean httpSucceed) {
        this.httpSucceed = httpSucceed;
    }

    /**
     * Checks only the code, not httpSucceed. A locally built error response keeps resultcode 0, so
     * it is never reported as a server exception.
     */
    public boolean isServerException() {
        return resultcode == RESULT_SERVER_EXCEPTION;
    }

    public int getResultcode() {
        return resultcode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 带结果码的消息，用于日志
     */
    public String getDetailMessage() {
        // For example, message "ok" with code 0 gives "ok（0）". When httpSucceed is false the code
        // was never read, so it is left out.
        return httpSucceed ? message + "（" + resultcode + "）" : message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "HttpResponse{resultcode=" + resultcode + ", message='" + message + "', data=" + data
                + ", httpSucceed=" + httpSucceed + '}';
    }
}
