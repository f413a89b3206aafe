/*
 * Keeps process-wide call state behind class-level locks. It records whether a call is in progress
 * and the parameters of the latest call. Incoming call ids are checked against those parameters so
 * that a repeat of the same call can be filtered out.
 */
package com.oblafen.constant;

import android.text.TextUtils;

import com.oblafen.PhoneLogger;
import com.oblafen.websocket.bean.IntentParam;

public class GlobalState {

    // 是否正在通话
    public static volatile boolean phoneStatus = false;

    public static IntentParam intentParam = null;
    public synchronized static void setIntentParam(IntentParam param) {
         // Stores the result of param.copy() rather than the caller's object, and a null param
         // throws NullPointerException here.
         intentParam = param.copy();
    }

    public synchronized static IntentParam getIntentParam() {
        return intentParam;
    }
     /**
      * Returns true only when a call is stored and callId is non-empty and equal to its callid.
      * With a stored callid abc, the id abc gives true and an empty id gives false.
      */
     public synchronized static boolean filterSameCall(String callId){
         if (intentParam != null  &&  !TextUtils.isEmpty(callId)){
             return (callId.equals(intentParam.getCallid()));
         }else {
             return false;
         }
     }
    public synchronized static boolean filterSameCall(IntentParam param) {
        if (intentParam != null  &&  param != null){
            boolean sameCall = false;
            PhoneLogger.i("inParam:"+param.toString() +","+intentParam.toString());
            // An incoming param with an empty callid never counts as the same call.
            if (!TextUtils.isEmpty(param.getCallid()) && param.getCallid().equals(intentParam.getCallid())){
                PhoneLogger.i("相同的Callid过滤");
                sameCall =  true;
            }
            return sameCall;
        }else {
            return false;
        }
    }

    // 正在通话
    public synchronized static void enablePhoneStatus(){
        phoneStatus = true;
    }

    public synchronized static boolean isEnablePhoneStatus(){
        return phoneStatus;
    }

    // 通话结束
    public synchronized static void cleanPhoneStatus(){
        phoneStatus = false;
    }

}
