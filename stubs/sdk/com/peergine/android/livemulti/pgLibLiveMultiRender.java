// Plain stand-in for the Peergine LiveMulti SDK, which is not served. Only the members the app calls. It does the
// SDK's work over a WebSocket (Java-WebSocket) to the door station the stub server plays
// (stubs/server/com/oblafen/stub/DoorStationStub): each call sends {"cmd":..,"capId":..,...} and every
// {"action":..,"data":..,"capId":..} the door station sends comes back as event(action, data, capId); binary
// frames are PCM16 audio for the external audio output (pgDevAudioOut).
package com.peergine.android.livemulti;

import android.content.Context;
import android.view.SurfaceView;

import com.peergine.plugin.android.pgDevAudioOut;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.nio.ByteBuffer;

public class pgLibLiveMultiRender {

    public interface OnEventListener {
        void event(String sAction, String sData, String sCapID);
    }

    // SDK error codes used here: 0 Normal, 2 BadParam, 6 BadStatus, 11 Network
    private OnEventListener listener;
    private WebSocketClient client;
    private volatile boolean loggedIn;
    private volatile boolean cleaned;
    private volatile int audioDevId = -1;

    public void SetEventListener(OnEventListener listener) {
        this.listener = listener;
    }

    /**
     * Logs in to sSvrAddr (ws://host:port, or host:port) as sUser/sPass; the result comes as the
     * "Login" event: "0" or the door station's error code, "11" when the address can't be reached.
     */
    public int Initialize(String sUser, String sPass, String sSvrAddr, String sRelayAddr, int iP2PTryTime,
                          String sInitParam, Context ctx) {
        URI uri;
        try {
            uri = new URI(sSvrAddr.contains("://") ? sSvrAddr : "ws://" + sSvrAddr);
        } catch (Exception e) {
            return 2;
        }
        synchronized (pgLibLiveMultiView.class) {
            pgLibLiveMultiView.context = ctx;
            pgLibLiveMultiView.views.clear();
        }
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                command("Login", "", "user", sUser, "pass", sPass);
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject o = new JSONObject(message);
                    if ("Login".equals(o.optString("action"))) {
                        loggedIn = "0".equals(o.optString("data"));
                    }
                    report(o.optString("action"), o.optString("data"), o.optString("capId"));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                pgDevAudioOut.OnCallback callback = pgDevAudioOut.getCallback();
                if (callback != null && audioDevId >= 0) {
                    byte[] data = new byte[bytes.remaining()];
                    bytes.get(data);
                    callback.Play(audioDevId, data, 0);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (!cleaned) {
                    if (loggedIn) {
                        report("Logout", String.valueOf(code), "");
                    } else {
                        report("Login", "11", "");
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        client.connect();
        return 0;
    }

    private void report(String action, String data, String capId) {
        OnEventListener l = listener;
        if (l != null && !cleaned) {
            l.event(action, data, capId);
        }
    }

    private int command(String cmd, String capId, String... keysAndValues) {
        WebSocketClient c = client;
        if (c == null || !c.isOpen()) {
            return 6;
        }
        try {
            JSONObject o = new JSONObject().put("cmd", cmd).put("capId", capId);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            c.send(o.toString());
            return 0;
        } catch (Exception e) {
            return 11;
        }
    }

    /**
     * Display mode and size of the rendered video; the stand-in renders no picture.
     */
    public int VideoModeSize(int iMode, int iWidth, int iHeight) {
        return 0;
    }

    public int Connect(String sCapID) {
        return command("Connect", sCapID);
    }

    public int VideoStart(String sCapID, int iVideoID, String sParam, SurfaceView view) {
        return command("VideoStart", sCapID);
    }

    public int VideoStop(String sCapID, int iVideoID) {
        return command("VideoStop", sCapID);
    }

    /**
     * Also opens the external audio output (AudioOutExternal) the door station's audio plays through.
     */
    public int AudioStart(String sCapID, int iAudioID, String sParam) {
        int rc = command("AudioStart", sCapID);
        pgDevAudioOut.OnCallback callback = pgDevAudioOut.getCallback();
        if (rc == 0 && callback != null && audioDevId < 0) {
            audioDevId = callback.Open(0, 16, 8000, 1, 640);
        }
        return rc;
    }

    public int AudioStop(String sCapID, int iAudioID) {
        closeAudio();
        return command("AudioStop", sCapID);
    }

    public int AudioSyncDelay(String sCapID, int iAudioID, int iVideoID) {
        return command("AudioSyncDelay", sCapID);
    }

    public int MessageSend(String sCapID, String sData) {
        return command("MessageSend", sCapID, "data", sData);
    }

    public int Disconnect(String sCapID) {
        return command("Disconnect", sCapID);
    }

    /**
     * Logs out and closes the connection; no event follows.
     */
    public void Clean() {
        cleaned = true;
        closeAudio();
        if (client != null) {
            client.close();
            client = null;
        }
    }

    private void closeAudio() {
        pgDevAudioOut.OnCallback callback = pgDevAudioOut.getCallback();
        if (audioDevId >= 0 && callback != null) {
            callback.Close(audioDevId);
        }
        audioDevId = -1;
    }
}
