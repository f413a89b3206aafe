/*
 * Turns TPNS pass-through messages into app actions. onTextMessage parses the custom content as
 * JSON and branches on actionname. An applycall message goes to onReceivedIncomingCall. A
 * clearnotification message hands callid and notificationnumber to
 * AppManager.timerClearCallNotification. An incoming call becomes an IncomingCall tagged TPNS and
 * NOTIFY, carrying the logged-in user's id. It is saved through CallRecordOpt.insertWhenNotExist,
 * then shown on the call screen at once, or as a notification when the app is not in the
 * foreground.
 */
package com.oblafen.zwsh.push;

import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;

import com.oblafen.IncomingMessageType;
import com.oblafen.activity.CallIncomingActivity;
import com.oblafen.base.AppManager;
import com.oblafen.base.MyNotifyManager;
import com.oblafen.base.database.opt.CallRecordOpt;
import com.oblafen.base.database.table.CallRecord;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;
import com.oblafen.bean.IncomingCall;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONObject;

/**
 * TPNS透传消息：平台推来的来电（actionname applycall：callid、deviceno、communityname、devicename、time）
 * 和清除来电通知（clearnotification：callid、notificationnumber），其它消息不处理。
 */
public class PushMessageReceiver extends XGPushBaseReceiver {
    private static final String TAG = PushMessageReceiver.class.getSimpleName();

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        JSONObject content;
        try {
            // Content that is not a JSON object is logged and dropped. After parsing, optString
            // returns "" for any missing key, so an incomplete message still goes ahead. For
            // example, {"actionname":"applycall","callid":"c1"} opens the call screen with empty
            // device, community and time fields.
            content = new JSONObject(message.getCustomContent());
        } catch (Exception e) {
            LogHelper.i(LogType.Call, TAG, "push message format exception:" + e.getMessage());
            return;
        }
        String actionName = content.optString("actionname");
        if (TextUtils.equals(actionName, "applycall")) {
            onReceivedIncomingCall(context, content.optString("callid"), content.optString("time"),
                    content.optString("deviceno"), content.optString("communityname"), content.optString("devicename"));
        } else if (TextUtils.equals(actionName, "clearnotification")) {
            // Both values are passed on exactly as received; an empty callid is not filtered out
            // here.
            AppManager.timerClearCallNotification(content.optString("callid"), content.optString("notificationnumber"));
        }
    }

    private void onReceivedIncomingCall(Context context, String callId, String callTime, String deviceNo,
                                        String communityName, String deviceName) {
        // Every call that arrives through this receiver is tagged NOTIFY and TPNS, and the saved
        // record keeps both tags.
        String messageType = IncomingMessageType.NOTIFY.mName;
        IncomingCall incomingCall = new IncomingCall(
                PushBrand.TPNS.name, messageType, callId, AppManager.getUserInfo().getUserId(), callTime,
                deviceNo, communityName, deviceName, "");
        CallRecord callRecord = new CallRecord(incomingCall.getCallId(), incomingCall.getPushBrand(),
                incomingCall.getMessageType(), incomingCall.getUserId(), incomingCall.getCallTime(),
                incomingCall.getDeviceNo(), incomingCall.getCommunityName(), incomingCall.getDeviceName());
        // The record is saved before the code decides how to show the call, so it enters the
        // history whether or not the user ever opens it.
        CallRecordOpt.insertWhenNotExist(callRecord);
        // 在前台直接打开来电界面，否则发来电通知，点击或全屏时打开
        if (AppManager.isRunningInForeground()) {
            CallIncomingActivity.start(context, incomingCall);
        } else {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent: each new call
            // overwrites the previous call's extras instead of adding a second entry.
            // FLAG_IMMUTABLE stops the notification from altering that intent.
            PendingIntent intent = PendingIntent.getActivity(context, 0,
                    CallIncomingActivity.getStartIntent(context, incomingCall),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            MyNotifyManager.sendIncomingCallNotification(context, incomingCall.getDeviceName(), intent, intent);
        }
    }
}
