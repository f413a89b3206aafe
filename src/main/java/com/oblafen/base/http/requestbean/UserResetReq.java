/*
 * Holds the token and the new and old passwords for a password change. Note that the constructor
 * takes the new password before the old one.
 */
package com.oblafen.base.http.requestbean;

/**
 * 修改密码：新密码、原密码
 */
public class UserResetReq {
    private String token;
    private String newpassword;
    private String oldpassword;

    public UserResetReq(String token, String newpassword, String oldpassword) {
        this.token = token;
        this.newpassword = newpassword;
        this.oldpassword = oldpassword;
    }
}
