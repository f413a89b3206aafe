/*
 * Holds one server command pulled over the WebSocket. WebSocketManager fills it with
 * GsonHelper.fromJson from the sessionPullMsg text. Its fields have only getters, so values come
 * only from that parsing, and any key missing from the JSON leaves its field null.
 */
package com.oblafen.websocket;

//当前的拉数据现实解析
public class SessionPullMsg {
    private String actionname;  // applycall：请求通话指令 closecall：挂断通话 logout：退出登录
    private String callid;      // 呼叫id
    private String devicename;  // 设备名称
    private String deviceno;    // 设备编码
    private String communityname; // 小区名称
    /**
     * Read only by the logout command, which passes it to onLogout.
     */
    private String token;       //for logout
    public String getToken() {
        return token;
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

    public String getCommunityname() {
        return communityname;
    }
}
