/*
 * Carries what ending a call needs: the token, call id, device number, the record number in
 * userdata, and a reason string. CloseType supplies the allowed reasons.
 */
package com.oblafen.base.http.requestbean;

/**
 * 结束通话
 */
public class CloseCallReq {
    private String token;
    private String callid;
    private String deviceno;
    /**
     * 通话记录编号（接听时平台返回的 no）
     */
    private String userdata;
    private String reason;

    public CloseCallReq(String token, String callid, String deviceno, String userdata, String reason) {
        this.token = token;
        this.callid = callid;
        this.deviceno = deviceno;
        this.userdata = userdata;
        this.reason = reason;
    }

    /**
     * 结束原因
     */
    public enum CloseType {
        /**
         * getValue returns the constant's name, so the reason string is exactly "normal" or
         * "talkTimeout". Renaming a constant changes the value that is sent.
         */
        normal, talkTimeout;

        public String getValue() {
            return name();
        }
    }
}
