/*
 * Subclasses implement one method per call event. post may be called from any thread and queues
 * the raw event on the main looper, and dispatch picks the method by event name only when the
 * runnable runs. The registered flag is checked at run time, not at post time. So events posted
 * before register() still arrive if registration happens before they run. unregister() both blocks
 * delivery and removes the events still queued.
 */
package com.oblafen.pglive;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * 把 pgLib 的事件（pgLib 线程上）转到主线程，按事件分发；只在 register 与 unregister 之间分发
 */
public abstract class RenderEventBus {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because register and unregister write it on the caller's thread while the posted
     * runnables read it on the main thread.
     */
    private volatile boolean registered;

    public void register() {
        registered = true;
    }

    /**
     * 还没分发的事件一并丢弃
     */
    public void unregister() {
        registered = false;
        // Removes only the messages posted through this bus's own handler, not other work on the
        // main looper.
        handler.removeCallbacksAndMessages(null);
    }

    public void post(final String event, final String data, final String capId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (registered) {
                    dispatch(event, data, capId);
                }
            }
        });
    }

    private void dispatch(String event, String data, String capId) {
        if ("Login".equals(event)) {
            // success is true only when the data is exactly "0"; the raw data is passed along as
            // the error code.
            loginEvent("0".equals(data), data);
        } else if ("Connect".equals(event)) {
            connectEvent(capId);
        } else if ("Offline".equals(event)) {
            offlineEvent(capId);
        } else if ("Reject".equals(event)) {
            rejectEvent(capId);
        } else if ("Disconnect".equals(event)) {
            disconnectEvent(capId);
        } else if ("VideoStatus".equals(event)) {
            videoStatusEvent(capId, new LiveVideoStatus(data));
        } else if ("Message".equals(event) || "Notify".equals(event)) {
            // 采集端的消息：{"callevent":"terminate"} 挂断，{"callevent":"openDoorResult","succeed":..} 开门结果
            JSONObject message;
            // Data that is not a JSON object is dropped without any callback.
            try {
                message = new JSONObject(data);
            } catch (Exception e) {
                return;
            }
            // Message and Notify events are treated the same; a callevent that is missing or has
            // another value matches neither branch and is ignored.
            String callEvent = message.optString("callevent");
            if ("terminate".equals(callEvent)) {
                captureTerminateNotify(capId);
            } else if ("openDoorResult".equals(callEvent)) {
                // optBoolean gives false when succeed is missing, so an incomplete result counts
                // as a failure.
                openDoorResultEvent(capId, message.optBoolean("succeed"), data);
            }
        }
    }

    /**
     * @param message 登录结果："0" 成功，否则错误码（"8"、"9" 为帐号或密码错误）
     */
    public abstract void loginEvent(boolean success, String message);

    public abstract void connectEvent(String id);

    public abstract void offlineEvent(String id);

    public abstract void rejectEvent(String id);

    public abstract void captureTerminateNotify(String id);

    public abstract void videoStatusEvent(String id, LiveVideoStatus status);

    public abstract void openDoorResultEvent(String id, boolean success, String message);

    public abstract void disconnectEvent(String id);
}
