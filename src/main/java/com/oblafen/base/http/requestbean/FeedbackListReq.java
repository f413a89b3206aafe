/*
 * Holds only the login token, used to request the user's feedback list.
 */
package com.oblafen.base.http.requestbean;

public class FeedbackListReq {
    private String token;

    public FeedbackListReq(String token) {
        this.token = token;
    }
}
