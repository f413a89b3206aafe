/*
 * Immutable event that pairs a set-up stage with a percentage. Both fields are final and fixed at
 * construction, so each progress value needs a new message.
 */
package com.oblafen.base.qbsdk;

/**
 * EventBus event posted by QbSdkManager at each X5 set-up stage.
 */
public class QbsdkInitMessage {

    private final QbsdkInitState qbsdkInitState;
    /**
     * 下载进度（百分比），仅DOWNLOADING时有值
     */
    private final int downloadProgress;

    public QbsdkInitMessage(QbsdkInitState qbsdkInitState) {
        this(qbsdkInitState, 0);
    }

    public QbsdkInitMessage(QbsdkInitState qbsdkInitState, int downloadProgress) {
        this.qbsdkInitState = qbsdkInitState;
        this.downloadProgress = downloadProgress;
    }

    public QbsdkInitState getQbsdkInitState() {
        return qbsdkInitState;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }
}
