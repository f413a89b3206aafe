/*
 * Holds the details of a call request (action name, call id, device name and number, terminal id
 * and community name) with plain getters and setters. It also turns a result type code into the
 * message shown when a call closes.
 */
package com.oblafen.websocket.bean;

import android.text.TextUtils;

public class ApplyCallReq {

    private String actionname;
    private String callid;
    private String devicename;
    private String deviceno;
    private String terminalId;
    /**
     * Result code read by getCloseText; it starts as an empty string, so the switch reaches the
     * default branch instead of throwing on null.
     */
    private String type = "";
    /**
     * Name placed in brackets in the answered message; an empty value drops the brackets along
     * with the name.
     */
    private String username = "";
    private String communityname;

    public ApplyCallReq(String actionname, String callid, String devicename, String deviceno, String terminalId) {
        this.actionname = actionname;
        this.callid = callid;
        this.devicename = devicename;
        this.deviceno = deviceno;
        this.terminalId = terminalId;
    }

    /**
     * Maps type to a closing message: "1" gives "the call was answered by [username]", without the
     * bracketed part when username is empty, while "2" and any other value give "the call has been
     * hung up".
     */
    public String getCloseText() {

        switch (type) {
            case "1":
                return String.format("通话已被%s接听", TextUtils.isEmpty(username) ? "" : ("[" + username + "]"));
            case "2":
                return "通话已经挂断";

            default:
                return "通话已经挂断";
        }

    }

    public String getCommunityname() {
        return communityname;
    }

    public void setCommunityname(String communityname) {
        this.communityname = communityname;
    }

    public void setActionname(String actionname) {
        this.actionname = actionname;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public void setDeviceno(String deviceno) {
        this.deviceno = deviceno;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getActionname() {
        return actionname;
    }

    public String getCallid() {
        return callid;
    }

    public String getDevicename() {
        return devicename;
    }

    public String getDeviceno() {
        return deviceno;
    }

    @Override
    public String toString() {
        // Leaves out type and username, so two requests that differ only in those print the same.
        return "ApplyCallReq{" +
                "actionname='" + actionname + '\'' +
                ", callid='" + callid + '\'' +
                ", devicename='" + devicename + '\'' +
                ", deviceno='" + deviceno + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", communityname='" + communityname + '\'' +
                '}';
    }
}
