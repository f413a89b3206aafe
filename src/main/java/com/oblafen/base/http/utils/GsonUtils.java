/*
 * Turns any object into JSON through one Gson instance that is created once and shared by all
 * callers.
 */
package com.oblafen.base.http.utils;

import com.google.gson.Gson;

public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJsonString(Object object) {
        return GSON.toJson(object);
    }
}
