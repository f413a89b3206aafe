/*
 * Holds one incoming call. The push fields passed to the constructor are final, the current user's
 * person number is captured at construction, and the connection fields are set later through
 * setters. getElapsedMillis compares callTime with the device clock and returns -1 when callTime
 * cannot be parsed. getWaitingRemainTime and isSureCallTimeout both build on it with a 60-second
 * window. Every field is a String or a boolean, which keeps the Serializable object serializable
 * as a whole.
 */
package com.oblafen.bean;

import com.oblafen.base.AppManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 一通来电：消息带来的数据，接听后加上平台给的通话连接数据
 */
public class IncomingCall implements Serializable {

    /**
     * 来电可等待接听的时长（秒），从 callTime 算起
     */
    private static final int WAITING_TIME = 60;

    private final String pushBrand;
    private final String messageType;
    private final String callId;
    private final String userId;
    /**
     * 呼叫时间 yyyyMMddHHmmssSSS
     */
    private final String callTime;
    private final String deviceNo;
    private final String communityName;
    private final String deviceName;
    /**
     * 来电消息类型状态，接听、拒接时交给平台；消息没带时为空
     */
    private final String messageTypeStatus;
    /**
     * 住户号：来电属于当前登录的住户
     */
    private final String personNo;

    /**
     * Connection data filled in after answering; these stay null, and enableVideo stays false,
     * until the setters run.
     */
    private String accountRecordNo;
    private String connectDomain;
    private String connectAccount;
    private String connectPassword;
    private boolean enableVideo;

    public IncomingCall(String pushBrand, String messageType, String callId, String userId, String callTime,
                        String deviceNo, String communityName, String deviceName, String messageTypeStatus) {
        this.pushBrand = pushBrand;
        this.messageType = messageType;
        this.callId = callId;
        this.userId = userId;
        this.callTime = callTime;
        this.deviceNo = deviceNo;
        this.communityName = communityName;
        this.deviceName = deviceName;
        this.messageTypeStatus = messageTypeStatus;
        // Reads the logged-in user at construction, so the object keeps the person number of
        // whoever was logged in then, even if the login changes later.
        this.personNo = AppManager.getUserInfo().getPersonNo();
    }

    public String getPushBrand() {
        return pushBrand;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getCallId() {
        return callId;
    }

    public String getUserId() {
        return userId;
    }

    public String getCallTime() {
        return callTime;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getCommunityName() {
        return communityName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getMessageTypeStatus() {
        return messageTypeStatus;
    }

    public String getPersonNo() {
        return personNo;
    }

    /**
     * 平台是否已确认来电有效；本应用只在来电界面里确认（CallWaitingFragment），来电到达时总是未确认
     */
    public boolean isConfirmedCalling() {
        return false;
    }

    /**
     * 剩余等待接听时间（秒）；callTime 无法解析时为整段等待时长
     */
    public int getWaitingRemainTime() {
        // Example: a callTime 20 s ago gives an elapsed value of 20000 and a result of 60 - 20 =
        // 40. After 75 s the result is -15, so it can be negative. An unparsable time gives -1 and
        // therefore the full 60.
        long elapsed = getElapsedMillis();
        return elapsed < 0 ? WAITING_TIME : WAITING_TIME - (int) (elapsed / 1000);
    }

    /**
     * 能确定来电已超过等待时长（callTime 可解析且已过 60 秒）
     */
    public boolean isSureCallTimeout() {
        // An unparsable callTime yields -1, which is never at least 60000, so such a call is never
        // treated as timed out.
        return getElapsedMillis() >= WAITING_TIME * 1000L;
    }

    /**
     * 自 callTime 起过去的毫秒数，无法解析时 -1
     */
    private long getElapsedMillis() {
        try {
            // Creates a new formatter on each call instead of sharing one SimpleDateFormat, which
            // is not thread-safe. Parsing uses the device's default time zone. A null callTime
            // throws here and ends up as -1.
            Date time = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(callTime);
            // A callTime in the future is clamped to 0 elapsed instead of going negative, so -1
            // only ever means a parse failure.
            return Math.max(0, System.currentTimeMillis() - time.getTime());
        } catch (Exception e) {
            return -1;
        }
    }

    public String getAccountRecordNo() {
        return accountRecordNo;
    }

    public void setAccountRecordNo(String accountRecordNo) {
        this.accountRecordNo = accountRecordNo;
    }

    public String getConnectDomain() {
        return connectDomain;
    }

    public void setConnectDomain(String connectDomain) {
        this.connectDomain = connectDomain;
    }

    public String getConnectAccount() {
        return connectAccount;
    }

    public void setConnectAccount(String connectAccount) {
        this.connectAccount = connectAccount;
    }

    public String getConnectPassword() {
        return connectPassword;
    }

    public void setConnectPassword(String connectPassword) {
        this.connectPassword = connectPassword;
    }

    public boolean isEnableVideo() {
        return enableVideo;
    }

    public void setEnableVideo(boolean enableVideo) {
        this.enableVideo = enableVideo;
    }
}
