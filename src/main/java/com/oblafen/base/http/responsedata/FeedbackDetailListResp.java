/*
 * Parses the decrypted reply list of one feedback item from a JSON array string into Bean objects.
 * formatJson never throws: any parse error is printed and a response with a null list is returned.
 */
package com.oblafen.base.http.responsedata;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一条意见反馈的回复列表
 */
public class FeedbackDetailListResp {

    private List<Bean> item;

    /**
     * Null if formatJson failed.
     */
    public List<Bean> getItem() {
        return item;
    }

    public static class Bean {
        private String addtime;
        private String content;

        public String getAddtime() {
            return addtime;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * 解析回复列表（JSON数组，每项含 addtime、content）
     */
    public static FeedbackDetailListResp formatJson(String srcJson) {
        FeedbackDetailListResp resp = new FeedbackDetailListResp();
        try {
            List<Bean> item = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(srcJson);
            // An empty array "[]" yields an empty list that is not null.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                Bean bean = new Bean();
                // optString returns an empty string for a missing key, so a missing field gives ""
                // rather than null.
                bean.addtime = jsonObj.optString("addtime");
                bean.content = jsonObj.optString("content");
                item.add(bean);
            }
            // Every failure in the try block happens before this assignment, so callers see either
            // the full list or null, never a partial list.
            resp.item = item;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }
}
