/*
 * Counts rapid taps on a view using the elapsed-realtime clock, so changes to the wall clock do
 * not affect the interval test.
 */
package com.oblafen.base.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * 连续快速点击 count 次（相邻两次间隔不超过 800 毫秒）后回调 onQuickClick，然后重新计数。
 */
public abstract class QuickClickListener implements View.OnClickListener {
    private static final long MAX_INTERVAL = 800;
    private final int count;
    private int clickCount;
    private long lastClickTime;

    public QuickClickListener() {
        this(5);
    }

    public QuickClickListener(int count) {
        this.count = count;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // A gap of more than 800 ms restarts the count at 1, because this click opens a new
        // series. With a count of 5, taps at 0, 300, 600 and 900 ms followed by one at 2000 ms
        // start again at 1.
        if (clickCount == 0 || now - lastClickTime > MAX_INTERVAL) {
            clickCount = 1;
        } else {
            clickCount++;
        }
        lastClickTime = now;
        // The count is reset to 0 before the callback, so a sixth quick tap begins a new series.
        if (clickCount >= count) {
            clickCount = 0;
            onQuickClick(v);
        }
    }

    public abstract void onQuickClick(View v);
}
