/*
 * A single shared wrapper around one Gson instance, which is thread-safe, for converting objects
 * to JSON and back. fromJson returns null for null input and throws JsonSyntaxException on
 * malformed JSON.
 */
package com.oblafen.websocket;

import com.google.gson.Gson;

/**
 * WebSocket 报文的 JSON 转换
 */
public class GsonHelper {

    private static final GsonHelper INSTANCE = new GsonHelper();

    private final Gson gson = new Gson();

    private GsonHelper() {
    }

    public static GsonHelper getInstance() {
        return INSTANCE;
    }

    public String toJsonStr(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
