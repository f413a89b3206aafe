/*
 * Login request made of an account, a password hash and a brand. The constructor stores the
 * password as given, so the caller must hash it first.
 */
package com.oblafen.base.http.requestbean;

public class UserLogInReq {
    private String account;
    /**
     * 密码的小写MD5
     */
    private String password;
    private String brand;

    public UserLogInReq(String account, String password, String brand) {
        this.account = account;
        this.password = password;
        this.brand = brand;
    }
}
