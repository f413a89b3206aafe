/*
 * Holds the logged-in user's data. Account, password, phone and token have setters. userId,
 * username, photo, person number and websocket URL have only getters, so they stay null unless
 * filled when the JSON is read back.
 */
package com.oblafen.base.preferences;

import android.text.TextUtils;

/**
 * 登录用户信息，以 Gson JSON 保存在 "share_app"。登出时只保留帐号、密码和手机号，
 * 所以有 token 才算已登录。
 */
public class UserInfo {
    private String account;
    private String password;
    private String phone;
    private String token;
    private String userId;
    private String username;
    private String usersPhoto;
    private String personNo;
    private String websocketUrl;

    /**
     * An empty string counts as logged out just like null, because TextUtils.isEmpty covers both;
     * no other field is checked.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(token);
    }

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

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getUsersPhoto() {
        return usersPhoto;
    }

    public String getPersonNo() {
        return personNo;
    }

    public String getWebsocketUrl() {
        return websocketUrl;
    }
}
