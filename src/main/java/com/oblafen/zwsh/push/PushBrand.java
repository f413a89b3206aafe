/*
 * Channel names, each equal to its constant's name. PushManager uses the four phone brands, and
 * PushMessageReceiver uses TPNS.
 */
package com.oblafen.zwsh.push;

/**
 * 来电的推送通道。name 记入推送token信息（PushTokenInfo.brandType）和来电记录。
 */
public enum PushBrand {
    HUAWEI("HUAWEI"),
    XIAOMI("XIAOMI"),
    OPPO("OPPO"),
    VIVO("VIVO"),
    TPNS("TPNS"),
    SOCKET("SOCKET");

    public final String name;

    PushBrand(String name) {
        this.name = name;
    }
}
