/*
 * Holds the body of a message-type push request sent to a token list that starts with the one
 * token given. Message carries the title and content, and its Android block builds custom_content
 * when it is constructed. custom_content is a JSON string of call fields read from the current
 * clock and the app-name resource. The three-argument constructor overwrites the title and content
 * after that block already exists.
 */
package com.oblafen.zwsh.activity.pushtest.httprequestbean;

import com.oblafen.base.utils.DateUtils;
import com.oblafen.base.utils.Utils;
import com.oblafen.zwsh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TpnsPushMessageReq {
    private String message_type = "message"; // 设置消息类型
    private String audience_type = "token"; // 指定目标用户
    private final List<String> token_list = new ArrayList<>();
    private final Message message = new Message();
    /**
     * Set on the request itself; the notify variant puts its expire_time of 800 inside its Android
     * block instead.
     */
    private int expire_time = 800; // 存活时间

    public TpnsPushMessageReq(String token) {
        token_list.add(token);
    }

    public TpnsPushMessageReq(String token, String title, String content) {
        token_list.add(token);
        message.setTitle(title);
        message.setContent(content);
    }


    private static class Message {
        private String title = "音视频通话邀请消息";
        /**
         * Unlike the notify variants, the default content is a fixed literal rather than being
         * built from the app-name resource.
         */
        private String content = "智为生活邀请您通话";
        private final Android android = new Android();

        public void setTitle(String title) {
            this.title = title;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    private static class Android {
        private final String custom_content;

        private Android() {
            // The date patterns give fixed widths: "yyyyMMdd" is 8 characters, "yyyyMMddHHmmssSSS"
            // 17 and "HHmmss" 6. All three read the clock separately, so they can straddle a
            // second boundary. A failing put leaves custom_content as the JSON built up to that
            // point.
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
            custom_content = json.toString();
        }
    }
}
