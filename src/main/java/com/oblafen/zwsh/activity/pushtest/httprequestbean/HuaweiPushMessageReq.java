/*
 * Holds the body of a data-message push request for a single device token; the constructor only
 * appends the token to the nested Message's token list. Message builds its data payload once, when
 * the request object is created, as a JSON string of call fields taken from the current clock and
 * the app-name string resource. The Android block adds fixed urgency, category and time-to-live
 * values.
 */
package com.oblafen.zwsh.activity.pushtest.httprequestbean;

import com.oblafen.base.utils.DateUtils;
import com.oblafen.base.utils.Utils;
import com.oblafen.zwsh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HuaweiPushMessageReq {

    private final Message message = new Message();

    public HuaweiPushMessageReq(String token) {
        message.token.add(token);
    }

    public HuaweiPushMessageReq(String token, String title, String body) {
        message.token.add(token);
    }

    private static class Message {
        private final List<String> token = new ArrayList<>();
        private final Android android = new Android();
        private final String data;

        /**
         * Every put sits in one try because JSONObject.put declares JSONException; if a put fails,
         * the later keys are skipped, but data is still set from whatever was added. For example,
         * a clock reading of 1000 ms gives callid "T1000", and "HHmmss" at 10:44:37 gives deviceno
         * "104437".
         */
        private Message() {
            JSONObject json = new JSONObject();
            try {
                json.put("pushValidateOnly", true);
                json.put("usersno", DateUtils.getCurrentDateSimpleFormat("yyyyMMdd"));
                json.put("callid", "T" + System.currentTimeMillis());
                json.put("time", DateUtils.getCurrentDateSimpleFormat("yyyyMMddHHmmssSSS"));
                json.put("deviceno", DateUtils.getCurrentDateSimpleFormat("HHmmss"));
                json.put("communityname", Utils.getString(R.string.app_name));
                json.put("name", "手动推送通话邀请消息");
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
    }
}
