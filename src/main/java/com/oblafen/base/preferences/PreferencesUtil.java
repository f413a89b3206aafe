/*
 * Thin static wrappers over SharedPreferences. Each call opens the named private file through the
 * application context from Utils and writes through one editor per call.
 */
package com.oblafen.base.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblafen.base.utils.Utils;

/**
 * SharedPreferences 读写，按文件名区分。写入用 apply()，内存中的值立即可读。
 */
public class PreferencesUtil {

    private static SharedPreferences get(String file) {
        // Called for every operation; Android caches SharedPreferences per file name, so repeated
        // lookups return the same instance.
        return Utils.getApplicationContext().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void clearPreference(String file) {
        get(file).edit().clear().apply();
    }

    /**
     * All keys are removed through one editor and a single apply, so readers never see only some
     * of them removed. An empty key list still applies an empty edit.
     */
    public static void removePreference(String file, String... keys) {
        SharedPreferences.Editor editor = get(file).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    public static void putString(String file, String key, String value) {
        get(file).edit().putString(key, value).apply();
    }

    /**
     * defValue is returned when the key is absent; a key stored with another type makes the getter
     * throw ClassCastException.
     */
    public static String getString(String file, String key, String defValue) {
        return get(file).getString(key, defValue);
    }

    public static void putBoolean(String file, String key, boolean value) {
        get(file).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String file, String key, boolean defValue) {
        return get(file).getBoolean(key, defValue);
    }
}
