/*
 * Holds the token from the login reply, exposed only through a getter.
 */
package com.oblafen.base.http.responsedata;

public class UserLogInResp {
    private String token;

    public String getToken() {
        return token;
    }
}
