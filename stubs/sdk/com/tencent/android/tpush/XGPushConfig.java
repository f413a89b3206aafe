// Plain stand-in for the Tencent TPNS push SDK (not served): switches the phone maker's own channel on
// and gives the token that channel registered (kept with the TPNS state, see XGPushManager).
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    public static void enableOtherPush(Context context, boolean enable) {
        XGPushManager.prefs(context).edit().putBoolean("other_push", enable).apply();
    }

    /**
     * null until a registration with the maker's channel switched on has succeeded
     */
    public static String getOtherPushToken(Context context) {
        return XGPushManager.prefs(context).getString("other_token", null);
    }
}
