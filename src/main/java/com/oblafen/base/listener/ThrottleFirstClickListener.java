/*
 * Filters clicks with SystemClock.elapsedRealtime, so changes to the wall clock do not shift the
 * window.
 */
package com.oblafen.base.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * 防重复点击：响应第一次点击，之后 interval 毫秒内的点击忽略。
 */
public abstract class ThrottleFirstClickListener implements View.OnClickListener {
    private final long interval;
    private long lastClickTime;

    public ThrottleFirstClickListener() {
        this(500);
    }

    public ThrottleFirstClickListener(long interval) {
        this.interval = interval;
        // 使第一次点击总能响应
        this.lastClickTime = -interval;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Only accepted clicks move lastClickTime, so ignored clicks do not extend the window.
        // With 500 ms, clicks at 0, 400 and 500 ms fire at 0 and 500.
        if (now - lastClickTime >= interval) {
            lastClickTime = now;
            onThrottleFirstClick(v);
        }
    }

    public abstract void onThrottleFirstClick(View v);
}
