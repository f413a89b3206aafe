// Plain stand-in for the Tencent TPNS push SDK (not served). registerPush gives this device's token: made
// once per install and kept in the SharedPreferences "tpns_stub" ("token"; "other_token" for the maker's
// channel when enableOtherPush is on; "registered" true until unregisterPush). Like the real client it
// needs a network: without one it fails with code 10004. Callbacks arrive on the main thread.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences prefs = prefs(context);
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (network == null || !network.isConnected()) {
                callback.onFail(null, 10004, "network unavailable");
                return;
            }
            SharedPreferences.Editor editor = prefs.edit().putBoolean("registered", true);
            if (!prefs.contains("token")) {
                editor.putString("token", UUID.randomUUID().toString().replace("-", ""));
            }
            if (!prefs.getBoolean("other_push", false)) {
                editor.remove("other_token");
            } else if (!prefs.contains("other_token")) {
                editor.putString("other_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            }
            editor.commit();
            callback.onSuccess(prefs.getString("token", null), 0);
        });
    }

    public static void unregisterPush(Context context) {
        prefs(context).edit().putBoolean("registered", false).apply();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tpns_stub", Context.MODE_PRIVATE);
    }
}
