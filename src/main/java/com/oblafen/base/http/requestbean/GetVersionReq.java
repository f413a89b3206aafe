/*
 * Holds only the login token, used for a version query request.
 */
package com.oblafen.base.http.requestbean;

public class GetVersionReq {
    private String token;

    public GetVersionReq(String token) {
        this.token = token;
    }
}
