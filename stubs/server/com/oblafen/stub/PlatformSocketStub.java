// 替身平台 WebSocket 服务器：a stand-in for the platform's WebSocket server（真的拿不到），讲应用
// com.oblafen.websocket.WebSocketManager 的协议：
// - 连上后应用发 {"actionType":"login","deviceno":用户编号}，回 {"actionType":"login","result":"1"}（编号为空时 "0"）；
// - 心跳：应用发 "ping"，回 "pong"；
// - 平台命令：{"actionType":"pullData","sessionId","terminalId":用户编号,"sessionPullMsg":"<JSON文本>"}，
// sessionPullMsg 为 {"actionname":"applycall"|"closecall","callid","deviceno","devicename","communityname"}
// 或 {"actionname":"logout","token"}；
// - 应用的应答：{"sessionId","terminalId","sessionMsg"}，sessionMsg 是 HttpSecureUtils.encryptData(terminalId, …) 的结果，
// 除 sign 外各字段按键名排序拼成 "k=v&...&key=terminalId" 的大写MD5 为 sign（data 为空，不加密）。
// 核对过签名的应答记在 replies。
package com.oblafen.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.oblafen.stub.PlatformStub.item;
import static com.oblafen.stub.PlatformStub.sign;
import static com.oblafen.stub.PlatformStub.str;

public class PlatformSocketStub {

    /**
     * 应用对下发命令的应答：签名正确的 sessionMsg（result、msg、actionname…），按到达顺序
     */
    public final List<JsonObject> replies = new CopyOnWriteArrayList<>();
    /**
     * 收到的心跳（"ping"）次数
     */
    public final AtomicInteger pings = new AtomicInteger();
    /**
     * 用户编号 -> 以它登录的连接
     */
    private final Map<String, WebSocket> users = new ConcurrentHashMap<>();
    /**
     * callId -> 来电时下发的 applycall，挂断时沿用其门口机
     */
    private final Map<String, JsonObject> rings = new ConcurrentHashMap<>();
    private final AtomicInteger serial = new AtomicInteger(5000);
    private WebSocketServer server;

    /**
     * port 为 0 时用空闲端口；返回时已在监听
     */
    public void start(int port) throws InterruptedException {
        final CountDownLatch started = new CountDownLatch(1);
        server = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                log("连接 " + conn.getRemoteSocketAddress());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                String userId = conn.getAttachment();
                if (userId != null) {
                    users.remove(userId, conn);
                }
                log("断开 " + userId + " " + code + " " + reason);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                received(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                log("出错 " + ex);
            }
        };
        server.setReuseAddr(true);
        server.start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("WebSocket 服务器没有启动");
        }
    }

    public void stop() throws InterruptedException {
        server.stop(1000);
        users.clear();
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + server.getPort();
    }

    /**
     * 该用户有以它登录、仍连着的连接
     */
    public boolean isLoggedIn(String userId) {
        WebSocket conn = users.get(userId);
        return conn != null && conn.isOpen();
    }

    /**
     * 门口机 deviceNo 向已登录的用户来电；用户不在线时返回 false
     */
    public boolean ring(String userId, String callId, String deviceNo, String communityName, String deviceName) {
        JsonObject msg = item("actionname", "applycall", "callid", callId, "deviceno", deviceNo,
                "devicename", deviceName, "communityname", communityName);
        rings.put(callId, msg);
        return pull(userId, msg);
    }

    /**
     * 结束这通来电（closecall，门口机挂断）
     */
    public boolean cancel(String userId, String callId) {
        JsonObject ring = rings.get(callId);
        return pull(userId, item("actionname", "closecall", "callid", callId,
                "deviceno", ring != null ? str(ring, "deviceno") : "", "devicename", ring != null ? str(ring, "devicename") : ""));
    }

    /**
     * 要求该用户的 token 那次登录下线
     */
    public boolean logout(String userId, String token) {
        return pull(userId, item("actionname", "logout", "token", token));
    }

    private boolean pull(String userId, JsonObject sessionPullMsg) {
        WebSocket conn = users.get(userId);
        if (conn == null || !conn.isOpen()) {
            log(userId + " 不在线，未下发 " + sessionPullMsg);
            return false;
        }
        JsonObject message = item("actionType", "pullData", "sessionId", String.valueOf(serial.incrementAndGet()),
                "terminalId", userId, "sessionPullMsg", sessionPullMsg.toString());
        conn.send(message.toString());
        log("下发 " + message);
        return true;
    }

    private void received(WebSocket conn, String message) {
        if ("ping".equals(message)) {
            pings.incrementAndGet();
            conn.send("pong");
            return;
        }
        log("收到 " + message);
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        if ("login".equals(str(json, "actionType"))) {
            String userId = str(json, "deviceno");
            if (!userId.isEmpty()) {
                conn.setAttachment(userId);
                users.put(userId, conn);
            }
            conn.send(item("actionType", "login", "result", userId.isEmpty() ? "0" : "1").toString());
        } else if (json.has("sessionMsg")) {
            JsonObject sessionMsg = JsonParser.parseString(str(json, "sessionMsg")).getAsJsonObject();
            if (sign(sessionMsg, str(json, "terminalId")).equals(str(sessionMsg, "sign"))) {
                replies.add(sessionMsg);
            } else {
                log("应答签名错误");
            }
        }
    }

    private static void log(String message) {
        System.out.println("[socket-stub] " + message);
    }
}
