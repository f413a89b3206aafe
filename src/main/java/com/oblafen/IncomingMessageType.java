/*
 * Two sources of an incoming call, each carrying a lowercase text name in mName.
 */
package com.oblafen;

/**
 * 来电消息的来源：推送通知（点击或展示）或 WebSocket 消息
 */
public enum IncomingMessageType {
    NOTIFY("notify"),
    SOCKET("socket");

    public final String mName;

    IncomingMessageType(String name) {
        this.mName = name;
    }
}
