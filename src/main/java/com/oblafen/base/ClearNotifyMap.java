/*
 * Records when each notification id was posted so that old ids can be found and dropped. Putting
 * an id again overwrites its time.
 */
package com.oblafen.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 通知 id 到发布时间（elapsedRealtime）的表，供定时清除来电通知。方法在自身上同步，
 * 可在多个线程中使用。
 */
public class ClearNotifyMap {
    private final Map<Integer, Long> map = new HashMap<>();

    public synchronized void put(int notifyId, long elapsedRealtime) {
        map.put(notifyId, elapsedRealtime);
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    public synchronized List<Integer> toNotifyIdList() {
        // Returns a copy, so callers can iterate it without holding the lock.
        return new ArrayList<>(map.keySet());
    }

    /**
     * 删除发布时间早于 threshold 的通知 id。
     */
    public synchronized void removeTimeoutNotifyId(long threshold) {
        Iterator<Map.Entry<Integer, Long>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            // The comparison is strictly earlier: with threshold 5000, an entry at 4999 is removed
            // and one at 5000 stays.
            if (it.next().getValue() < threshold) {
                it.remove();
            }
        }
    }

    public synchronized void clear() {
        map.clear();
    }
}
