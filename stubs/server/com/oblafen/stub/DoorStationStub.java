// 替身门口机：音视频通话里门口机（采集端）和它的服务器在本机的替身，对端是 stubs/sdk 的 Peergine 替身
// （pgLibLiveMultiRender）。地址 ws://127.0.0.1:端口（getUrl()），即平台接听应答里的 url。
// 应用发来 {"cmd", "capId", ...}：Login（user 为 "callId_住户号"、pass）答 Login "0"，来电未登记答 "8"，密码不对答
// "9"；Connect 的 capId 是该来电的门口机帐号时答 Connect，否则不答；MessageSend 的 data 为 requestOpenDoor 时答
// Message {"callevent":"openDoorResult","succeed":openDoorSucceed}；其余命令只记下。
// 发给应用的是 {"action", "data", "capId"}，挂断为 Notify {"callevent":"terminate"}。
package com.oblafen.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DoorStationStub extends WebSocketServer {

    public static class Call {
        public final String callId;
        public final String account;
        public final String password;
        /**
         * 应用发来的每条命令（原样的 JSON 文本），按到达顺序
         */
        public final List<String> received = new CopyOnWriteArrayList<>();
        volatile WebSocket socket;

        Call(String callId, String account, String password) {
            this.callId = callId;
            this.account = account;
            this.password = password;
        }
    }

    public final Map<String, Call> calls = new ConcurrentHashMap<>();
    /**
     * 开门请求的结果
     */
    public volatile boolean openDoorSucceed = true;
    private final Map<WebSocket, Call> bySocket = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    public DoorStationStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        DoorStationStub door = new DoorStationStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        door.startAndWait();
        System.out.println("替身门口机已启动：" + door.getUrl());
    }

    /**
     * port 为 0 时用空闲端口；返回时已在监听
     */
    public void startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + getPort();
    }

    /**
     * 登记一通来电：门口机帐号 account 在等应用以 password 登录
     */
    public Call expectCall(String callId, String account, String password) {
        Call call = new Call(callId, account, password);
        calls.put(callId, call);
        return call;
    }

    /**
     * 应用为该来电发来的命令
     */
    public List<String> received(String callId) {
        return calls.get(callId).received;
    }

    /**
     * 门口机挂断；应用未连着时返回 false
     */
    public boolean hangUp(String callId) {
        return send(callId, "Notify", "{\"callevent\":\"terminate\"}");
    }

    private boolean send(String callId, String action, String data) {
        Call call = calls.get(callId);
        WebSocket socket = call.socket;
        if (socket == null || !socket.isOpen()) {
            return false;
        }
        reply(socket, action, data, call.account);
        return true;
    }

    private static void reply(WebSocket socket, String action, String data, String capId) {
        JsonObject o = new JsonObject();
        o.addProperty("action", action);
        o.addProperty("data", data);
        o.addProperty("capId", capId);
        socket.send(o.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject o = JsonParser.parseString(message).getAsJsonObject();
        String cmd = o.get("cmd").getAsString();
        Call call = bySocket.get(conn);
        if ("Login".equals(cmd)) {
            String user = o.get("user").getAsString();
            int cut = user.lastIndexOf('_');
            call = calls.get(cut < 0 ? user : user.substring(0, cut));
            if (call == null) {
                reply(conn, "Login", "8", "");
                return;
            }
            call.received.add(message);
            if (!call.password.equals(o.get("pass").getAsString())) {
                reply(conn, "Login", "9", "");
                return;
            }
            call.socket = conn;
            bySocket.put(conn, call);
            reply(conn, "Login", "0", "");
            return;
        }
        if (call == null) {
            return;
        }
        call.received.add(message);
        if (!call.account.equals(o.get("capId").getAsString())) {
            return;
        }
        if ("Connect".equals(cmd)) {
            reply(conn, "Connect", "", call.account);
        } else if ("MessageSend".equals(cmd) && "requestOpenDoor".equals(JsonParser.parseString(
                o.get("data").getAsString()).getAsJsonObject().get("callevent").getAsString())) {
            reply(conn, "Message", "{\"callevent\":\"openDoorResult\",\"succeed\":" + openDoorSucceed + "}", call.account);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        bySocket.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
