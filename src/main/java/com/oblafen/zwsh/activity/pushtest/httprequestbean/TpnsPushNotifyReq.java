/*
 * Holds the body of a notify-type push request for a token list seeded with one token. Message
 * supplies the title and content, and its Android block fixes the channel IDs, notification ID,
 * lifetime and an Action holding the click intent. The three-argument constructor overwrites the
 * default title and content; nothing else varies with the arguments.
 */
package com.oblafen.zwsh.activity.pushtest.httprequestbean;

import com.oblafen.base.utils.Utils;
import com.oblafen.zwsh.R;

import java.util.ArrayList;
import java.util.List;

public class TpnsPushNotifyReq {
    private String message_type = "notify"; // 设置消息类型
    private String audience_type = "token"; // 指定目标用户
    private final List<String> token_list = new ArrayList<>(); // 推送对象id
    private final Message message = new Message();

    public TpnsPushNotifyReq(String token) {
        token_list.add(token);
    }

    public TpnsPushNotifyReq(String token, String title, String content) {
        token_list.add(token);
        message.setTitle(title);
        message.setContent(content);
    }


    private static class Message {
        private String title = "音视频通话邀请通知";
        /**
         * Evaluated at construction, so the content reads the app-name resource each time a
         * request is built.
         */
        private String content = Utils.getString(R.string.app_name) + "邀请您通话";
        private final Android android = new Android();

        public void setTitle(String title) {
            this.title = title;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    private static class Android {
        private final String n_ch_id = "channel_id_incoming_call";// TPNS 预留推送渠道id
        /**
         * All four channel ID fields hold the same string, so each channel key maps to one
         * notification channel.
         */
        private final String xm_ch_id = "channel_id_incoming_call";
        private final String hw_ch_id = "channel_id_incoming_call";
        private final String oppo_ch_id = "channel_id_incoming_call";
        private final int n_id = 1024; // 同一个 n_id 只会在通知栏显示一条消息
        private final int expire_time = 800; // 存活时间
        private final Action action = new Action();
    }

    private static class Action {
        private int action_type = 3; // 打开activity或app本身
        /**
         * A fixed literal; it does not change with the request or the tokens.
         */
        private String intent = "callpush://com.oblafen.zwsh/callincoming?callid=T1619145877668&communityname=智为生活&usersno=20210423&name=8栋1单元1楼&time=20210423104437668&deviceno=104437"; // intent参数
    }
}
