/*
 * Base for the objects a web page calls into. Gson turns the auth page's JSON into a UserInfo, and
 * generateResponse builds the JSON string returned to the page. For example,
 * generateResponse(false, "x") returns {"success":false,"message":"x"}.
 */
package com.oblafen.zwsh.web;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.oblafen.base.preferences.UserInfo;

/**
 * 平台网页通过 CustomWebView.addJavascriptInterface 调用App方法的基类：解析网页传来的数据，生成交回网页的结果
 */
public class JsInterface {

    private final Gson gson = new Gson();

    /**
     * 解析授权页面 AuthSuccess(data) 的data：JSON，键名与 UserInfo 字段相同（userId、username、usersPhoto、
     * websocketUrl、personNo）
     */
    public UserInfo parseAuthParameter(String data) throws Exception {
        // Malformed JSON makes Gson throw. Keys that UserInfo lacks are ignored, and UserInfo
        // fields with no key keep their defaults.
        return gson.fromJson(data, UserInfo.class);
    }

    /**
     * 交回网页的结果：{"success":true,"message":""}
     */
    public String generateResponse(boolean success, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("success", success);
        response.addProperty("message", message);
        return response.toString();
    }
}
