/*
 * Holds a flat notification push request for one device, identified by the regId passed to the
 * only constructor. Every other field is fixed at construction, including a requestId taken from
 * the clock.
 */
package com.oblafen.zwsh.activity.pushtest.httprequestbean;

import com.oblafen.base.utils.Utils;
import com.oblafen.zwsh.R;

import java.util.HashMap;
import java.util.Map;

public class VivoPushNotifyReq {

    private int notifyType = 4; //         消息类别1：无，2：响铃，3：振动，4：响铃和振动
    private String title = "音视频通话邀请通知";
    private String content = Utils.getString(R.string.app_name) + "邀请您通话";
    /**
     * Set to 60, the same lifetime the other request classes in this package use.
     */
    private int timeToLive = 60;
    private int skipType = 4; // 点击动作类型1：打开APP，2：打开链接，3：自定义，4：打开APP内页
    private String skipContent = "intent://com.oblafen.zwsh/callincoming?#Intent;scheme=callpush;launchFlags=0x4000000;S.callid=T1619145877668;S.communityname=%E9%82%BB%E5%A5%BD%E7%A4%BE%E5%8C%BA;S.usersno=20210423;S.name=%E6%89%8B%E5%8A%A8%E6%8E%A8%E9%80%81%E9%80%9A%E8%AF%9D%E9%82%80%E8%AF%B7%E6%B6%88%E6%81%AF;S.time=20210423104437668;S.deviceno=104437;end"; //    点击后打开的intent
    private int networkType = 1; //1：无限制，2：仅在WIFI下弹出
    private int classification = 1; //        0：运营消息，1：系统消息。
    private String regId; //                    注册id，推送消息至单个设备
    /**
     * Starts empty, and no code in this class adds entries.
     */
    private Map<String, String> clientCustomMap = new HashMap<>(); // 客户自定义键值对
    /**
     * Read from the millisecond clock when the object is built, so two requests built in the same
     * millisecond get the same ID.
     */
    private String requestId = String.valueOf(System.currentTimeMillis()); //            请求唯一标识ID，不同请求此ID需不同
    private int pushMode = 0; //      0：正式推送，1：测试推送。

    public VivoPushNotifyReq(String regId) {
        this.regId = regId;
    }

}
