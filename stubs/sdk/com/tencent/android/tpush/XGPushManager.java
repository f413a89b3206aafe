// Plain stand-in for the Tencent TPNS push SDK (not served). registerPush gives this device's token: made
// once per install and kept in the SharedPreferences "tpns_stub" ("token"; "other_token" for the maker's
// channel when enableOtherPush is on). Like the real client it needs a network: without one it fails with
// code 10004. Callbacks arrive on the main thread. With the zwsh.stub setting, a registration also opens a
// connection to the stub's TPNS server (GET /tpns/connect?token=, one message a line, empty lines keep it
// alive), which unregisterPush closes; each pass-through message on it reaches XGPushBaseReceiver.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class XGPushManager {

    private static HttpURLConnection connection;

    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences prefs = prefs(context);
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (network == null || !network.isConnected()) {
                callback.onFail(null, 10004, "network unavailable");
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            if (!prefs.contains("token")) {
                editor.putString("token", UUID.randomUUID().toString().replace("-", ""));
            }
            if (!prefs.getBoolean("other_push", false)) {
                editor.remove("other_token");
            } else if (!prefs.contains("other_token")) {
                editor.putString("other_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            }
            editor.commit();
            connect(context.getApplicationContext(), prefs.getString("token", null));
            callback.onSuccess(prefs.getString("token", null), 0);
        });
    }

    public static synchronized void unregisterPush(Context context) {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tpns_stub", Context.MODE_PRIVATE);
    }

    private static synchronized void connect(Context context, String token) {
        unregisterPush(context);
        String server = System.getProperty("zwsh.stub");
        if (server == null) {
            return;
        }
        try {
            connection = (HttpURLConnection) new URL(server + "/tpns/connect?token=" + URLEncoder.encode(token, "UTF-8"))
                    .openConnection();
        } catch (Exception e) {
            return;
        }
        HttpURLConnection opened = connection;
        new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    JSONObject android = line.isEmpty() ? null : new JSONObject(line).optJSONObject("android");
                    if (android != null) {
                        String customContent = android.optString("custom_content");
                        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE)
                                .setPackage(context.getPackageName()).putExtra("custom_content", customContent));
                    }
                }
            } catch (Exception e) {
                // closed by unregisterPush or by the server
            }
        }, "tpns-connection").start();
    }
}
