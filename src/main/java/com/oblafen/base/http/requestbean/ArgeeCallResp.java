/*
 * Read-only holder of the data returned when a call is answered: a record number, a media server
 * URL, an account and a password. Only getters are provided, so nothing in this class fills the
 * fields.
 */
package com.oblafen.base.http.requestbean;

/**
 * 接听来电时平台返回的连接数据
 */
public class ArgeeCallResp {
    /**
     * 通话记录编号
     */
    private String no;
    /**
     * 音视频服务器地址
     */
    private String url;
    /**
     * 门口机的采集端帐号
     */
    private String account;
    private String pwd;

    public String getNo() {
        return no;
    }

    public String getUrl() {
        return url;
    }

    public String getAccount() {
        return account;
    }

    public String getPwd() {
        return pwd;
    }
}
