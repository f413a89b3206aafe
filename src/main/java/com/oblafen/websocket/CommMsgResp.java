/*
 * Reply body whose three private fields are written out by JSON serialization. sessionId and
 * terminalId are set in the constructor. sessionMsg is set later through its setter, and Gson
 * leaves it out while it is still null.
 */
package com.oblafen.websocket;

/**
 * 对服务器 pullData 命令的应答：原样带回 sessionId 和 terminalId，sessionMsg 是签名后的处理结果
 */
public class CommMsgResp {
    private String sessionId;
    private String terminalId;
    private String sessionMsg;

    public CommMsgResp(String sessionId, String terminalId) {
        this.sessionId = sessionId;
        this.terminalId = terminalId;
    }

    public void setSessionMsg(String sessionMsg) {
        this.sessionMsg = sessionMsg;
    }
}
