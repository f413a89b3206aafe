/*
 * Holds the body of a notification push request aimed at one client ID, which the constructor
 * stores in target_value. The nested Notification carries a default title and body text, fixed
 * click-action settings and an action-parameter JSON literal. It also fixes offline and display
 * lifetimes. The three-argument constructor replaces only the title and content; all other fields
 * stay as initialised.
 */
package com.oblafen.zwsh.activity.pushtest.httprequestbean;

import com.oblafen.base.utils.Utils;
import com.oblafen.zwsh.R;

public class OppoPushNotifyReq {

    /**
     * Boxed Short with the fixed value 2, the target type that pairs with the single client ID in
     * target_value.
     */
    private final Short target_type = 2;
    private final String target_value;// 推送对象客户端ID
    private final boolean verify_registration_id = true; // true:检查尝试推送的目标用户客户端ID与设备的Register ID是否匹配
    private final Notification notification = new Notification();

    public OppoPushNotifyReq(String targetValue) {
        this.target_value = targetValue;
    }

    public OppoPushNotifyReq(String targetValue, String title, String content) {
        this.target_value = targetValue;
        notification.setTitle(title);
        notification.setContent(content);
    }


    private static class Notification {
        private String title = "音视频通话邀请通知";
        private String content = Utils.getString(R.string.app_name) + "邀请您通话";
        private final int click_action_type = 5;
        private final String click_action_url = "callpush://com.oblafen.zwsh/callincoming";
        /**
         * A fixed JSON literal, unchanged by either constructor.
         */
        private final String action_parameters =
                "{\"callid\":\"RT1619145877666\",\"communityname\":\"示例社区\",\"usersno\":\"202104231506210213564785\",\"name\":\"8栋1单元1楼大门\",\"time\":\"20210423104437668\",\"deviceno\":\"10443ADFDFDSF3432452342347\"}";
        private final boolean off_line = true;
        /**
         * off_line_ttl is 60, while show_ttl works out to 6 × 60 × 60 = 21600.
         */
        private final int off_line_ttl = 60; // 离线消息保存时间
        private final String channel_id = "channel_id_incoming_call";
        private final int show_ttl = 6 * 60 * 60; // 当终端为上线状态时，消息在状态栏停留的时间
        private final int notify_id = 1024; // 同一个notify_id只会在通知栏显示一条消息


        public void setTitle(String title) {
            this.title = title;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
