/*
 * Wraps the shared com.oblafen.websocket.WebSocketManager singleton behind static methods and
 * three listener lists. start records the user id, marks CONNECTING and connects. It then
 * registers connListener, which maps the singleton's callbacks onto socketState and the listener
 * lists. stop closes the singleton and marks DISCONNECTED. Every callback and state change reaches
 * listeners through mainHandler. initializate must therefore run before any start, stop or socket
 * callback; until then mainHandler is null and posting throws.
 */
package com.oblafen.zwsh.websocket;

import android.os.Handler;
import android.os.Looper;

import com.oblafen.PhoneLogger;
import com.oblafen.websocket.bean.ApplyCallReq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 平台 WebSocket 的静态入口，收发都交给 com.oblafen.websocket.WebSocketManager（登录、心跳、pullData）。
 * 来电、挂断、下线和状态变化都在主线程通知监听者。
 */
public class WebSocketManager {

    private static final String TAG = WebSocketManager.class.getName();

    /**
     * Copy-on-write lists let a listener add or remove itself inside its callback. Each for loop
     * walks a snapshot, so no ConcurrentModificationException is thrown.
     */
    private static final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<CallCloseListener> callCloseListeners = new CopyOnWriteArrayList<>();
    /**
     * volatile because it is written from setState, which may run on the socket's callback thread,
     * and read by getWebSocketState from any thread.
     */
    private static volatile SocketState socketState = SocketState.DISCONNECTED;
    /**
     * 登录用的用户编号，来电时作为接听的用户交给 EventListener
     */
    private static volatile String userId;
    /**
     * Created on the main looper by initializate; null before that.
     */
    private static Handler mainHandler;

    public interface EventListener {
        /**
         * 门口机来电（applycall）
         */
        void onReceivedIncomingCall(String callId, String userId, String deviceNo, String communityName, String deviceName);

        /**
         * 平台要求下线（logout），token 是被下线的登录
         */
        void onReceivedLogout(String token);
    }

    public interface StateListener {
        void onStateChanged(SocketState state);
    }

    /**
     * 平台结束一通来电（closecall，如门口机挂断），供通话界面收听
     */
    public interface CallCloseListener {
        void onReceivedCloseCall(String callId, String message);
    }

    private static final com.oblafen.websocket.WebSocketManager.IConnListener connListener =
            new com.oblafen.websocket.WebSocketManager.IConnListener() {
                @Override
                public void onConnSuccess() {
                    setState(SocketState.CONNECTED);
                }

                @Override
                public void onDisconnFailed(String reason) {
                    setState(SocketState.CONNECT_ERROR);
                }

                @Override
                public void onApplyCall(final ApplyCallReq req) {
                    // userId is read when the event arrives, not when the post runs. A start with
                    // another account in between therefore does not change which user this call is
                    // reported for.
                    final String account = userId;
                    mainHandler.post(() -> {
                        for (EventListener listener : eventListeners) {
                            listener.onReceivedIncomingCall(req.getCallid(), account, req.getDeviceno(),
                                    req.getCommunityname(), req.getDevicename());
                        }
                    });
                }

                @Override
                public void onCloseCall(final ApplyCallReq req) {
                    mainHandler.post(() -> {
                        for (CallCloseListener listener : callCloseListeners) {
                            listener.onReceivedCloseCall(req.getCallid(), req.getCloseText());
                        }
                    });
                }

                @Override
                public void onLogout(final String token) {
                    // Logout goes to the EventListeners together with incoming calls, not to a
                    // list of its own.
                    mainHandler.post(() -> {
                        for (EventListener listener : eventListeners) {
                            listener.onReceivedLogout(token);
                        }
                    });
                }
            };

    /**
     * 进程启动时调用一次：清空监听，状态回到 DISCONNECTED
     */
    public static void initializate() {
        mainHandler = new Handler(Looper.getMainLooper());
        eventListeners.clear();
        stateListeners.clear();
        callCloseListeners.clear();
        socketState = SocketState.DISCONNECTED;
    }

    public static void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addCallCloseListener(CallCloseListener listener) {
        callCloseListeners.add(listener);
    }

    public static void removeCallCloseListener(CallCloseListener listener) {
        callCloseListeners.remove(listener);
    }

    public static SocketState getWebSocketState() {
        return socketState;
    }

    /**
     * 以用户编号 account 登录 socketHost。token 不上送，服务器只凭用户编号登录；下线消息带的 token 由
     * EventListener 与当前登录比对
     */
    public static void start(String account, String token, String socketHost) {
        PhoneLogger.i(TAG, "start: " + account + ", " + socketHost);
        // Set before connect, so onApplyCall has this account as soon as events start arriving.
        userId = account;
        // Leaves CONNECTING only through connListener's callbacks: onConnSuccess sets CONNECTED
        // and onDisconnFailed sets CONNECT_ERROR.
        setState(SocketState.CONNECTING);
        com.oblafen.websocket.WebSocketManager manager = com.oblafen.websocket.WebSocketManager.getInstance();
        manager.connect(socketHost, account);
        // 换用户时 connect 会 close() 并清空监听，所以连接后再登记
        manager.removeListener(connListener);
        manager.addListener(connListener);
    }

    public static void stop(String reason) {
        PhoneLogger.i(TAG, "stop: " + reason);
        com.oblafen.websocket.WebSocketManager.getInstance().close();
        // DISCONNECTED is set here whatever close did, and listeners hear of it through the posted
        // notification.
        setState(SocketState.DISCONNECTED);
    }

    private static void setState(final SocketState state) {
        // The field changes immediately, but listeners are told later on the main thread, in
        // posting order. For example, start followed by onConnSuccess delivers CONNECTING and then
        // CONNECTED, even if getWebSocketState already returns CONNECTED.
        socketState = state;
        mainHandler.post(() -> {
            for (StateListener listener : stateListeners) {
                listener.onStateChanged(state);
            }
        });
    }
}
