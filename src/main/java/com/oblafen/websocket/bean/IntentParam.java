/*
 * Mutable call parameters that travel between screens as a Parcelable. The push fields are set
 * first, and the record number and connection data are added after answering. writeToParcel and
 * the Parcel constructor must use the same field order, because each readString takes the next
 * value in sequence. copy() round-trips through a Parcel to produce a separate instance, and
 * toString leaves out pwd.
 */
package com.oblafen.websocket.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 呼叫界面之间传递的通话参数：推送带来的呼叫信息，接听后补上平台返回的通话记录编号和音视频连接数据
 */
public class IntentParam implements Parcelable {
    private String callid;
    private String status;      // 来电消息类型状态（接听/拒接时上报）
    private String devicename;
    private String communityname;
    private String deviceno;
    private String usersno;
    private String no;          // 通话记录编号（接听时平台返回）
    private String url;         // 音视频服务器地址
    private String account;     // 门口机的采集端帐号
    private String pwd;         // 登录密码

    public IntentParam() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a new field must go in at
     * the same position in both methods.
     */
    protected IntentParam(Parcel in) {
        callid = in.readString();
        status = in.readString();
        devicename = in.readString();
        communityname = in.readString();
        deviceno = in.readString();
        usersno = in.readString();
        no = in.readString();
        url = in.readString();
        account = in.readString();
        pwd = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callid);
        dest.writeString(status);
        dest.writeString(devicename);
        dest.writeString(communityname);
        dest.writeString(deviceno);
        dest.writeString(usersno);
        dest.writeString(no);
        dest.writeString(url);
        dest.writeString(account);
        dest.writeString(pwd);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator that the platform uses to rebuild instances from a Parcel; newArray lets typed
     * arrays be unmarshalled.
     */
    public static final Creator<IntentParam> CREATOR = new Creator<IntentParam>() {
        @Override
        public IntentParam createFromParcel(Parcel in) {
            return new IntentParam(in);
        }

        @Override
        public IntentParam[] newArray(int size) {
            return new IntentParam[size];
        }
    };

    public IntentParam copy() {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        // Rewinds to position 0 before reading; otherwise the constructor would start reading at
        // the end of the written data.
        parcel.setDataPosition(0);
        IntentParam param = new IntentParam(parcel);
        // The parcel comes from a shared pool, so it is recycled once read. The copy holds equal
        // strings, and because strings are immutable, later setter calls on either object do not
        // affect the other.
        parcel.recycle();
        return param;
    }

    public String getCallid() {
        return callid;
    }

    public void setCallid(String callid) {
        this.callid = callid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public String getCommunityname() {
        return communityname;
    }

    public void setCommunityname(String communityname) {
        this.communityname = communityname;
    }

    public String getDeviceno() {
        return deviceno;
    }

    public void setDeviceno(String deviceno) {
        this.deviceno = deviceno;
    }

    public void setUsersno(String usersno) {
        this.usersno = usersno;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    @Override
    public String toString() {
        // Leaves out pwd, so logging the object does not print the login password.
        return "IntentParam{callid=" + callid + ", status=" + status + ", devicename=" + devicename
                + ", communityname=" + communityname + ", deviceno=" + deviceno + ", usersno=" + usersno
                + ", no=" + no + ", url=" + url + ", account=" + account + "}";
    }
}
