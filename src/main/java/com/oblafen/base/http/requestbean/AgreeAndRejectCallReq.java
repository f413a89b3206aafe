/*
 * Carries the login token, call id, device number and a message-state string for answering or
 * rejecting an incoming call. All four fields are set only in the constructor, which has no
 * getters or setters.
 */
package com.oblafen.base.http.requestbean;

/**
 * 接听/拒接来电
 */
public class AgreeAndRejectCallReq {
    private String token;
    private String callid;
    private String deviceno;
    /**
     * 来电消息类型状态
     */
    private String userdata;

    public AgreeAndRejectCallReq(String token, String callid, String deviceno, String userdata) {
        this.token = token;
        this.callid = callid;
        this.deviceno = deviceno;
        this.userdata = userdata;
    }
}
