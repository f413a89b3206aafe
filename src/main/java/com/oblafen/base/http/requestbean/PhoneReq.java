/*
 * Holds a single phone number as the only field of a request.
 */
package com.oblafen.base.http.requestbean;

public class PhoneReq {
    private String phone;

    public PhoneReq(String phone) {
        this.phone = phone;
    }
}
