/*
 * Outgoing command with two string fields. The second field is named deviceno, so JSON
 * serialization writes that exact key with the value of the constructor's deviceNo.
 */
package com.oblafen.websocket;

/**
 * 应用发给服务器的命令，如登录：{"actionType":"login","deviceno":"..."}
 */
public class WsMessage {
    private String actionType;
    private String deviceno;

    public WsMessage(String actionType, String deviceNo) {
        this.actionType = actionType;
        this.deviceno = deviceNo;
    }
}
