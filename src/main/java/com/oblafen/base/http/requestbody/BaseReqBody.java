package com.oblafen.base.http.requestbody;

/**
 * 平台请求体 {"data": ...}；RequestEncryptInterceptor 再给它签名并加密 data
 */
public class BaseReqBody<T> {
    private T data;

    public void setData(T data) {
        this.data = data;
    }
}
