/*
 * Holds only the login token, which is sent when logging out.
 */
package com.oblafen.base.http.requestbean;

public class LogoutReq {
    private String token;

    public LogoutReq(String token) {
        this.token = token;
    }
}
