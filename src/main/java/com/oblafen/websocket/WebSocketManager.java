/*
 * Keeps one WebSocket connection for one device number: it logs in when the socket opens, keeps
 * the link alive with ping and pong, and passes server commands to the registered listeners.
 * connect builds the client, and onOpen sends the login command. A login reply with result 1
 * starts the heartbeat loop and calls onConnSuccess. Any other action goes through dealReceivedMsg
 * to mWsProtocolParser, whose hooks call the listeners, and the JSON it returns is sent back to
 * the server. Sends, the heartbeat loop and the delayed error check all run through WebMsgHandler.
 * close() sets isExit, which stops error-driven reconnects until connect creates a new client.
 */
package com.oblafen.websocket;

import android.os.SystemClock;
import android.text.TextUtils;

import com.oblafen.PhoneLogger;
import com.oblafen.websocket.bean.ApplyCallReq;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketManager {
    /**
     * Allows 30000 ms with no pong or login reply. The heartbeat checks every 10000 ms, so a
     * silent link is caught on the first tick after about three intervals.
     */
    private static final int HEART_BEAT_TIME_OUT = 6 * 5000;
    private static final int HEART_BEAT_INTERVAL = 10000;
    private static final String TAG = WebSocketManager.class.getName();
    private WebSocketClient mWebSocketClient;
    private static final String TYPE_HEART_BEAT = "HEART_BEAT";
    private static final String TYPE_ERROR_HANDLE = "ERROR_HANDLE";
    /**
     * Delay in ms from a socket error to the check that reconnects only if the socket is still not
     * open.
     */
    private static final int ERROR_HANDLE_TIME = 5000;
    /**
     * Sent in the login command, and compared in connect to decide whether the old client must be
     * closed.
     */
    private String mDeviceNo;
    /**
     * Set by close() and cleared only when connect builds a new client. While set, errorHandle
     * schedules no reconnect.
     */
    private boolean isExit = false;
    /**
     * volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile WebSocketManager mInstance = null;

    /**
     * A copy-on-write list lets callbacks on the socket or heartbeat path loop over listeners
     * while other threads add or remove them, without ConcurrentModificationException.
     */
    private List<IConnListener> mlistener = new CopyOnWriteArrayList<>();

    private WebSocketManager() {

    }

    public interface IConnListener {
        void onConnSuccess();

        /**
         * Receives the exception message, which may be null, or the heartbeat timeout text.
         */
        void onDisconnFailed(String reason);

        void onApplyCall(ApplyCallReq applyCallReq);

        void onCloseCall(ApplyCallReq applyCallReq);

        void onLogout(String token);
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice. close() clears the
     * list.
     */
    public void addListener(IConnListener iConnListener) {
        mlistener.add(iConnListener);
    }

    public void removeListener(IConnListener iConnListener) {
        if (mlistener.contains(iConnListener)) {
            mlistener.remove(iConnListener);
        }

    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static WebSocketManager getInstance() {
        if (mInstance == null) {
            synchronized (WebSocketManager.class) {
                if (mInstance == null) {
                    synchronized (WebSocketManager.class) {
                        mInstance = new WebSocketManager();
                    }
                }
            }
        }
        return mInstance;
    }

    /**
     * A new device number closes the old client. The same number with an existing client only
     * reconnects and keeps the old URL. Once a number is stored, a null deviceno throws in equals.
     */
    public void connect(String url, String deviceno) {

        if (!TextUtils.isEmpty(mDeviceNo) && !deviceno.equals(mDeviceNo) && mWebSocketClient != null) {
            close();
        }
        mDeviceNo = deviceno;
        PhoneLogger.i(TAG, "connect-------------: " + url + ",deviceNo:" + deviceno);

        // mDeviceNo is already updated here, so a later connect call with a valid URL logs in with
        // this number.
        if (TextUtils.isEmpty(url)) {
            PhoneLogger.i(TAG, "websocket地址为空");
            return;
        }

        if (mWebSocketClient == null) {
            // Clears the exit flag from an earlier close(), so errors on the new client can
            // trigger reconnects again.
            isExit = false;
            try {
                mWebSocketClient = new WebSocketClient(new URI(url)) {
                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        PhoneLogger.i(TAG, "onOpen");
                        // Cancels any old heartbeat loop. A new one starts only after the server
                        // accepts the login, so pings never go out before login.
                        stopHeartBeat();
                        stopErrorHandle();
                        //发送登录信息
                        sendLoginCmd();
                    }

                    @Override
                    public void onMessage(String message) {
                        PhoneLogger.i(TAG, "onMessage " + message);
                        if (TextUtils.isEmpty(message)) {
                            return;
                        }
                        // The server may send pong bare or as a quoted JSON string. Both refresh
                        // the timestamp the heartbeat loop checks.
                        if (TextUtils.equals(message, "pong") || TextUtils.equals(message, "\"pong\"")) {
                            lastHeartBeatTime = SystemClock.elapsedRealtime();
                            return;
                        }
                        try {
                            JSONObject jObj = new JSONObject(message);
                            if (jObj.has("actionType")) { //有固定的一个actionType命令
                                if (TextUtils.equals(jObj.optString("actionType"), "login")) {//登录
                                    // Accepts the value "1" under either the key relust or the key
                                    // result. For example, {"actionType":"login","result":"1"}
                                    // succeeds, while "0" or no such key is only logged.
                                    if ((jObj.has("relust") && TextUtils.equals(jObj.optString("relust"), "1")) || (jObj.has("result") && TextUtils.equals(jObj.optString("result"), "1"))) {
                                        PhoneLogger.i(TAG, "登录成功 " + message);
                                        // Must come before sendHeartBeat: lastHeartBeatTime starts
                                        // at 0, so the first tick would otherwise see a gap far
                                        // above 30000 ms and reconnect at once.
                                        lastHeartBeatTime = SystemClock.elapsedRealtime();
                                        sendHeartBeat();
                                        PhoneLogger.i(TAG, "登录成功 onConnSuccess");
                                        for (IConnListener iConnListener : mlistener) {
                                            iConnListener.onConnSuccess();
                                        }
                                    } else {
                                        PhoneLogger.i(TAG, "登录失败 " + message);
                                    }
                                } else {
                                    // Every non-login action gets a reply, including the error
                                    // replies dealReceivedMsg builds for bad input.
                                    sendMsg(dealReceivedMsg(jObj));
                                }
                            } else {
                                PhoneLogger.i(TAG, "收到的消息类型错误，没有actionType");
                            }

                        } catch (JSONException e) {
                            // JSON that does not parse is only printed, and no reply is sent.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        // Only logs. Recovery comes from onError or the heartbeat timeout, not
                        // from here.
                        PhoneLogger.i(TAG, "连接关闭，code: " + code + " ,reason:" + reason + " ,remote:" + remote);

                    }

                    @Override
                    public void onError(Exception ex) {
                        PhoneLogger.i(TAG, "连接出错了，error：" + ex.getMessage());

                        for (IConnListener iConnListener : mlistener) {
                            iConnListener.onDisconnFailed(ex.getMessage());
                        }

                        errorHandle();
                    }
                };
                mWebSocketClient.connect();
            } catch (Exception e) {
                if (e instanceof URISyntaxException)
                    PhoneLogger.i(TAG, url + " 不是一个有效的websocket地址");
                else
                    PhoneLogger.i(TAG, url + "连接失败，error：" + e.getMessage());
            }
        } else {
            reConnect();
        }
    }

    /**
     * Synchronized with close(), so a close that has set isExit is seen here. The single delayed
     * task reconnects only if the socket is still not open 5000 ms later.
     */
    private synchronized void errorHandle() {
        if (mWebSocketClient == null) {
            return;
        }

        if (isExit) {
            return;
        }

        stopHeartBeat();
        stopErrorHandle();
        WebMsgHandler.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
                boolean connected = isConnected();
                if (connected == false) {
                    PhoneLogger.i(TAG, "errorHandle:" + connected + " reConnect");
                    reConnect();
                }
            }
        }, ERROR_HANDLE_TIME);
    }

    private void stopHeartBeat() {
        WebMsgHandler.getInstance().cancelLoopTask(TYPE_HEART_BEAT);
    }

    private void stopErrorHandle() {
        WebMsgHandler.getInstance().cancelLoopTask(TYPE_ERROR_HANDLE);
    }

    /**
     * 处理服务器拉到的消息
     */
    private String dealReceivedMsg(JSONObject jObj) {
        try {
            String actionType = jObj.optString("actionType");
            if ("pullData".equals(actionType)) {
                if (jObj.has("sessionPullMsg")) {
                    String sessionPullMsg = jObj.optString("sessionPullMsg");
                    SessionPullMsg pullMsg = GsonHelper.getInstance().fromJson(sessionPullMsg, SessionPullMsg.class);
                    if (pullMsg != null && !TextUtils.isEmpty(pullMsg.getActionname())) {
                        switch (pullMsg.getActionname()) {
                            case "applycall":
                                //请求呼叫
                                return mWsProtocolParser.applycall(jObj.getString("sessionId"), jObj.getString("terminalId"), pullMsg);
                            case "closecall":
                                //挂断
                                return mWsProtocolParser.closecall(jObj.getString("sessionId"), jObj.getString("terminalId"), pullMsg);
                            case "logout":
                                return mWsProtocolParser.logout(jObj.getString("sessionId"), jObj.getString("terminalId"), pullMsg);

                            default:
                                return mWsProtocolParser.syncServerTime(jObj.getString("sessionId"), jObj.getString("terminalId"), pullMsg);

                        }
                    }
                }

                return GsonHelper.getInstance().toJsonStr(new PullMsgResp("0", "sessionPullMsg不存在"));
            } else {
                return GsonHelper.getInstance().toJsonStr(new PullMsgResp("0", "actionType不为pullData"));
            }

        } catch (Exception e) {
            return GsonHelper.getInstance().toJsonStr(new PullMsgResp("0", "数据解析错误:" + e.getMessage()));
        }

    }

    /**
     * Its hooks run on the thread that called dealReceivedMsg, before the reply is built. An
     * exception thrown by a listener is caught there and turned into an error reply.
     */
    private final WsProtocolParser mWsProtocolParser = new WsProtocolParser() {



        @Override
        protected void onLogout(String token) {
            for (IConnListener iConnListener : mlistener) {
                iConnListener.onLogout(token);
            }
        }

        @Override
        protected void onApplyCall(ApplyCallReq applyCallReq) {
            for (IConnListener iConnListener : mlistener) {
                iConnListener.onApplyCall(applyCallReq);
            }
        }

        @Override
        protected void onCloseCall(ApplyCallReq applyCallReq) {
            for (IConnListener iConnListener : mlistener) {
                iConnListener.onCloseCall(applyCallReq);
            }
        }


    };

    public boolean isConnected() {

        return mWebSocketClient != null && mWebSocketClient.isOpen();
    }

    /**
     * isExit is set first so that an onError raised while closing finds it and skips the
     * reconnect. Clearing WebMsgHandler tasks stops the heartbeat. Listeners are dropped, so
     * callers must add them again after the next connect.
     */
    public synchronized void close() {
        isExit = true;

        WebMsgHandler.getInstance().cleanTask();
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        mWebSocketClient = null;
        mlistener.clear();
        PhoneLogger.i(TAG, "关闭websocket");
    }

    /**
     * Queued with no delay. The socket is checked when the task runs, so a message sent while the
     * socket is closed is dropped without notice.
     */
    public void sendMsg(final String msg) {
        PhoneLogger.i(TAG, "sendMsg:" + msg);
        WebMsgHandler.getInstance().runTask(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mWebSocketClient != null && mWebSocketClient.isOpen()) {
                        mWebSocketClient.send(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);

    }

    int count = 0;

    /**
     * Runs every 10000 ms. For example, with the last pong at 100000 ms, a tick at 131000 ms sees
     * a gap of 31000 ms, which is above 30000, so it notifies the listeners and reconnects. The
     * ping is still queued afterwards and is dropped if the socket is not open yet.
     */
    public void sendHeartBeat() {
        WebMsgHandler.getInstance().runLoopTask(new Runnable() {
            @Override
            public void run() {
                if (mWebSocketClient != null) {
                    if ((Math.abs(SystemClock.elapsedRealtime() - lastHeartBeatTime)) > WebSocketManager.HEART_BEAT_TIME_OUT) {
                        PhoneLogger.i(TAG, "心跳超时，开始重连");

                        for (IConnListener iConnListener : mlistener) {
                            iConnListener.onDisconnFailed("心跳超时，开始重连");
                        }
                        reConnect();
                    }
                    sendMsg("ping");
                }
            }
        }, TYPE_HEART_BEAT, HEART_BEAT_INTERVAL);
    }

    /**
     * elapsedRealtime in ms of the last pong or login success. It is written from onMessage and
     * read by the heartbeat task.
     */
    private long lastHeartBeatTime;

    /**
     * closeBlocking waits until the old link is closed, then reconnect reopens the same URI on the
     * same client. onOpen then sends the login again. Failures are only printed.
     */
    private void reConnect() {
        try {
            mWebSocketClient.closeBlocking();
            mWebSocketClient.reconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendLoginCmd() {
        PhoneLogger.i(TAG, "发送登录消息");
        // The login payload is a WsMessage of type login with the stored device number, serialized
        // by GsonHelper.
        sendMsg(GsonHelper.getInstance().toJsonStr(new WsMessage("login", mDeviceNo)));
    }

    public void test() {
    }


}
