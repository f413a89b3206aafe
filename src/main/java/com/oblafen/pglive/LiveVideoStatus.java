/*
 * Wraps the raw data of a VideoStatus event without parsing it; toString returns the data
 * unchanged.
 */
package com.oblafen.pglive;

/**
 * pgLib "VideoStatus" 事件带来的视频状态（原样的事件数据）
 */
public class LiveVideoStatus {

    private final String data;

    public LiveVideoStatus(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data;
    }
}
