/*
 * Holds the login token, feedback number and reply text for replying to one feedback item. All
 * three fields are fixed by the constructor.
 */
package com.oblafen.base.http.requestbean;

/**
 * 回复一条意见反馈
 */
public class AddBackInfoReq {
    private String token;
    private String feedbackno;
    private String content;

    public AddBackInfoReq(String token, String feedbackno, String content) {
        this.token = token;
        this.feedbackno = feedbackno;
        this.content = content;
    }
}
