/*
 * Push token upload request that is built through setters rather than a constructor, so any field
 * never set stays null. brandType and brandToken describe the vendor channel, tpnsToken the TPNS
 * channel; they match the same-named fields of PushTokenInfo. userno, phone and phonebrand
 * identify the user and the device, and no value is checked here.
 */
package com.oblafen.base.http.requestbean;

/**
 * 上传推送token：userToken 为登录token，token 为设备的推送token
 */
public class PushTokenReq {
    private String userToken;
    private String userno;
    private String phone;
    private String token;
    private String phonebrand;
    private String brandType;
    private String brandToken;
    private String tpnsToken;

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public void setUserno(String userno) {
        this.userno = userno;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPhonebrand(String phonebrand) {
        this.phonebrand = phonebrand;
    }

    public void setBrandType(String brandType) {
        this.brandType = brandType;
    }

    public void setBrandToken(String brandToken) {
        this.brandToken = brandToken;
    }

    public void setTpnsToken(String tpnsToken) {
        this.tpnsToken = tpnsToken;
    }
}
