/*
 * Holds the login token and the text of a new feedback submission.
 */
package com.oblafen.base.http.requestbean;

public class FeedbackReq {
    private String token;
    private String content;

    public FeedbackReq(String token, String content) {
        this.token = token;
        this.content = content;
    }
}
