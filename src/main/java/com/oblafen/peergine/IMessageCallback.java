package com.oblafen.peergine;

/**
 * 通话音视频事件（LiveManager 在主线程回调）
 */
public abstract class IMessageCallback {

    /**
     * 门口机发来的消息（JSON，如开门结果 {"callevent":"openDoorResult","succeed":true}）
     */
    public abstract void onMessage(String sData, String sCapID);

    /**
     * 门口机的通知（JSON，如挂断 {"callevent":"terminate"}）
     */
    public abstract void onNotify(String sData);

    /**
     * 已登录的音视频服务断开
     */
    public abstract void onLogOut();

    /**
     * 与门口机的连接断开
     */
    public abstract void onDisconnect();

    /**
     * 通话无法建立：初始化或登录失败、门口机拒绝
     */
    public abstract void onTerminal();

    /**
     * 门口机离线
     */
    public abstract void onCaptureOffline(String account);

    /**
     * 与门口机的连接已建立
     */
    public abstract void onConnect();
}
