/*
 * Serializable holder of the account, password, phone and login token. It keeps them after the
 * login reply until web authorisation. Every field starts null and is read and written through
 * plain accessors with no validation.
 */
package com.oblafen.base.preferences;

import java.io.Serializable;

/**
 * 登录接口返回后、网页授权前的帐号信息，授权成功后并入 UserInfo。
 */
public class AccountInfo implements Serializable {
    private String account;
    private String password;
    private String phone;
    private String token;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
