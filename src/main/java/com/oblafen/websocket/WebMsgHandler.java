/*
 * One background HandlerThread, started when the class loads, runs every task in order. runTask
 * posts a task once, and runLoopTask repeats a task until it is cancelled. loopTasks maps each key
 * to its current looping runnable. The synchronized methods and the check inside each loop keep
 * that map and the handler's queue in step.
 */
package com.oblafen.websocket;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * WebSocket 的任务线程：发送、心跳和出错后的重连检查都在这一个线程上依次执行，
 * 所以重连（closeBlocking、reconnect）不会跑在 WebSocket 自己的线程上
 */
public class WebMsgHandler {

    private static final WebMsgHandler INSTANCE = new WebMsgHandler();

    private final Handler handler;
    /**
     * key -> 正在循环的任务
     */
    private final Map<String, Runnable> loopTasks = new HashMap<>();

    private WebMsgHandler() {
        HandlerThread thread = new HandlerThread("WebMsgHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static WebMsgHandler getInstance() {
        return INSTANCE;
    }

    public void runTask(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    /**
     * 立即执行一次，之后每隔 intervalMillis 执行一次，直到 cancelLoopTask(key) 或 cleanTask()；同一 key 的旧任务被替换
     */
    public synchronized void runLoopTask(final Runnable task, final String key, final long intervalMillis) {
        // Replacing a key first cancels its queued run, so at most one loop is scheduled per key.
        cancelLoopTask(key);
        Runnable loop = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The task itself runs outside the lock, so a long task does not block cancelling
                // or starting loops; only the reschedule check is locked.
                synchronized (WebMsgHandler.this) {
                    // 执行期间被取消或替换的任务不再排下一次
                    if (loopTasks.get(key) == this) {
                        handler.postDelayed(this, intervalMillis);
                    }
                }
            }
        };
        loopTasks.put(key, loop);
        // The first run is posted, not run inline, so it always happens on the handler thread.
        handler.post(loop);
    }

    public synchronized void cancelLoopTask(String key) {
        Runnable loop = loopTasks.remove(key);
        if (loop != null) {
            handler.removeCallbacks(loop);
        }
    }

    /**
     * 丢掉所有排队的任务，包括循环任务
     */
    public synchronized void cleanTask() {
        loopTasks.clear();
        // A loop that is running at this moment finds its key gone and stops after the current
        // run.
        handler.removeCallbacksAndMessages(null);
    }
}
