/*
 * The values WebSocketManager stores and passes to its state listeners.
 */
package com.oblafen.zwsh.websocket;

/**
 * WebSocket 的连接状态
 */
public enum SocketState {
    DISCONNECTED, CONNECTING, LOGINNING, CONNECTED, LOGIN_FAILED, CONNECT_ERROR
}
