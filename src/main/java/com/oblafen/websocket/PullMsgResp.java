/*
 * Reply body with two string fields, both set once in the constructor; it has no getters, so only
 * reflection-based serialization reads them.
 */
package com.oblafen.websocket;

/**
 * 无法处理的命令的应答，result 为 "0"
 */
public class PullMsgResp {
    private String result;
    private String msg;

    public PullMsgResp(String result, String msg) {
        this.result = result;
        this.msg = msg;
    }
}
