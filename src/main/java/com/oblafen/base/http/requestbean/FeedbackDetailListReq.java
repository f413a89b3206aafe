/*
 * Holds the login token and the feedback number used to request the replies to one feedback item.
 */
package com.oblafen.base.http.requestbean;

public class FeedbackDetailListReq {
    private String token;
    private String feedbackno;

    public FeedbackDetailListReq(String token, String feedbackno) {
        this.token = token;
        this.feedbackno = feedbackno;
    }
}
