/*
 * Carries the account, the new password, the repeated password and the verification code for
 * registering or recovering a password. The constructor stores them as given and does not check
 * that the two passwords match.
 */
package com.oblafen.base.http.requestbean;

/**
 * 注册、找回密码：帐号、密码、重复密码、验证码
 */
public class ChangePwdReq {
    private String account;
    private String password;
    private String repassword;
    private String authcode;

    public ChangePwdReq(String account, String password, String repassword, String authcode) {
        this.account = account;
        this.password = password;
        this.repassword = repassword;
        this.authcode = authcode;
    }
}
