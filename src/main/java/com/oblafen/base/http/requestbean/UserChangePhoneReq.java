/*
 * Holds the login token, the code sent to the new phone and the new phone number; none of them is
 * validated here.
 */
package com.oblafen.base.http.requestbean;

/**
 * 更换手机号：新手机号收到的验证码、新手机号
 */
public class UserChangePhoneReq {
    private String token;
    private String authcode;
    private String phone;

    public UserChangePhoneReq(String token, String authcode, String phone) {
        this.token = token;
        this.authcode = authcode;
        this.phone = phone;
    }
}
