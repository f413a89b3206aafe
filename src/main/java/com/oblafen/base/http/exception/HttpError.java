/*
 * Maps any throwable from a request to a short message for the user, plus a detail string for
 * logging that appends the throwable's own toString. handlException checks the exception kinds in
 * a fixed order, and the private constructor composes both strings.
 */
package com.oblafen.base.http.exception;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.json.JSONException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.HttpException;

/**
 * 把请求中的异常转换成界面显示的提示（getErrorMessage）和日志用的详情（getErrorDetailMessage）
 */
public class HttpError {
    private final String errorMessage;
    private final String errorDetailMessage;

    private HttpError(String errorMessage, Throwable throwable) {
        this.errorMessage = errorMessage;
        this.errorDetailMessage = errorMessage + "（" + throwable + "）";
    }

    public static HttpError handlException(Throwable throwable) {
        String message;
        if (throwable instanceof ApiException) {
            message = throwable.getMessage();
        } else if (throwable instanceof HttpException) {
            // 平台拒绝请求时在响应体的 message 中说明原因
            message = "服务器响应异常（" + ((HttpException) throwable).code() + "）";
            // If the error body cannot be read or parsed, or has no message, the code-based text
            // set just above is kept.
            try {
                message = JsonParser.parseString(((HttpException) throwable).response().errorBody().string())
                        .getAsJsonObject().get("message").getAsString();
            } catch (Exception ignored) {
            }
        } else if (throwable instanceof SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so it has to be tested before the general
            // IOException branch.
            message = "网络连接超时，请稍后重试";
        } else if (throwable instanceof IOException) {
            message = "网络连接失败，请检查网络";
        } else if (throwable instanceof JsonParseException || throwable instanceof JSONException) {
            message = "数据解析失败";
        } else {
            // Falls back to a fixed text when the throwable carries no message.
            message = throwable.getMessage() == null ? "未知错误" : throwable.getMessage();
        }
        return new HttpError(message, throwable);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorDetailMessage() {
        return errorDetailMessage;
    }
}
