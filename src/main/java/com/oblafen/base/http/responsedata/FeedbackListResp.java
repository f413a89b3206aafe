/*
 * Turns a JSON array text into a list of feedback entries, each holding add time, content and
 * feedback number as strings. formatJson is the only code that fills the list. It builds a Bean
 * for each qualifying array element and attaches the whole list only after the loop ends, so
 * getItem returns either the complete list or null.
 */
package com.oblafen.base.http.responsedata;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackListResp {

    /**
     * Stays null until formatJson finishes its loop, so a malformed array or a non-object element
     * leaves it null rather than empty.
     */
    private List<Bean> item;

    public List<Bean> getItem() {
        return item;
    }




    public static class Bean{
        private String addtime;
        private String content;
        private String feedbackno;

        public String getFeedbackno() {
            return feedbackno;
        }

        public void setFeedbackno(String feedbackno) {
            this.feedbackno = feedbackno;
        }

        public String getAddtime() {
            return addtime;
        }

        public void setAddtime(String addtime) {
            this.addtime = addtime;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @Override
        public String toString() {
            return "Bean{" +
                    "addtime='" + addtime + '\'' +
                    ", content='" + content + '\'' +
                    ", feedbackno='" + feedbackno + '\'' +
                    '}';
        }
    }

    /**
     * 自定义json字符串解析方法
     */
    public static FeedbackListResp formatJson(String srcJson) {
        FeedbackListResp feedbackListResp = new FeedbackListResp();
        try {
            List<Bean> item = new ArrayList<>();

            JSONArray jsonArray = new JSONArray(srcJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                // Elements missing any of the three keys are skipped. An array of 5 objects where
                // one lacks content yields 4 beans.
                if (jsonObj.has("addtime") && jsonObj.has("content") && jsonObj.has("feedbackno")) {
                    Bean bean = new Bean();
                    bean.setAddtime(jsonObj.getString("addtime"));
                    bean.setContent(jsonObj.getString("content"));
                    bean.setFeedbackno(jsonObj.getString("feedbackno"));
                    item.add(bean);
                }
            }
            feedbackListResp.item = item;
        } catch (Exception e) {
            // Errors are only printed, and a response object is still returned, so callers must
            // check getItem for null.
            e.printStackTrace();
        }
        return feedbackListResp;
    }

    @Override
    public String toString() {
        return "FeedbackListResp{" +
                "item=" + item +
                '}';
    }
}
