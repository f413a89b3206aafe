/*
 * Holds the body of a notification push request for one device token. Message combines the token
 * list, an Android block with its own nested AndroidNotification and ClickAction, a shared
 * MessageNotification, and a small JSON data string. The three-argument constructor replaces the
 * default title and body after Message has already been built, so the caller's text wins. Every
 * other value is fixed when the object is created.
 */
package com.oblafen.zwsh.activity.pushtest.httprequestbean;

import com.oblafen.base.utils.DateUtils;
import com.oblafen.base.utils.Utils;
import com.oblafen.zwsh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HuaweiPushNotifyReq {

    /**
     * Fixed at false here, while the data JSON below still carries its own pushValidateOnly key
     * set to true; the two flags are separate.
     */
    private final boolean validate_only = false; // 若为true，则请求不会被实际执行
    private final Message message = new Message();

    public HuaweiPushNotifyReq(String token) {
        message.token.add(token);
    }

    /**
     * Unlike the token-only constructor, this one overwrites the notification title and body; a
     * null argument is stored as given.
     */
    public HuaweiPushNotifyReq(String token, String title, String body) {
        message.token.add(token);
        message.notification.setTitle(title);
        message.notification.setBody(body);
    }

    private static class Message {
        private final List<String> token = new ArrayList<>();
        private final Android android = new Android();
        private final MessageNotification notification = new MessageNotification();
        private final String data;

        /**
         * Only two keys go into data here, fewer than in the message-request variant; a
         * JSONException stops at the failing key, and the partial JSON is kept.
         */
        private Message() {
            JSONObject json = new JSONObject();
            try {
                json.put("pushValidateOnly", true);
                json.put("usersno", DateUtils.getCurrentDateSimpleFormat("yyyyMMdd"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            data = json.toString();
        }
    }

    private static class Android {
        private final String urgency = "HIGH";
        private final String category = "VOIP";
        private final String ttl = "60"; // 消息存活秒数，超过该时间，消息将会过期
        private final AndroidNotification notification = new AndroidNotification();
    }

    private static class MessageNotification {
        /**
         * Both defaults are evaluated when the object is constructed, so the body reads the
         * app-name resource on each construction.
         */
        private String title = "音视频通话邀请通知";
        private String body = Utils.getString(R.string.app_name) + "邀请您通话";

        public void setTitle(String title) {
            this.title = title;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }

    private static class AndroidNotification {
        /**
         * Every field here is final and fixed; notify_id 1024 is the same value the other notify
         * requests in this package use.
         */
        private final String sound = "/raw/call_incoming_ring";
        private final ClickAction click_action = new ClickAction();
        private final String channel_id = "channel_id_incoming_call";
        private final int style = 0;
        private final int auto_clear = 60000;
        private final int notify_id = 1024;
        private final boolean auto_cancel = true;
        private final String importance = "HIGH";
        private final String visibility = "PUBLIC";
        private final boolean foreground_show = false;
    }

    private static class ClickAction {
        private int type = 1;
        /**
         * The intent is a fixed literal and is not built from the data JSON in Message, so
         * changing one does not change the other.
         */
        private String intent = "intent://com.oblafen.zwsh/callincoming?#Intent;scheme=callpush;launchFlags=0x4000000;S.callid=T1619145877668;S.communityname=%E9%82%BB%E5%A5%BD%E7%A4%BE%E5%8C%BA;S.usersno=20210423;S.name=%E6%89%8B%E5%8A%A8%E6%8E%A8%E9%80%81%E9%80%9A%E8%AF%9D%E9%82%80%E8%AF%B7%E6%B6%88%E6%81%AF;S.time=20210423104437668;S.deviceno=104437;end";
    }
}
