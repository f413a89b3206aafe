/*
 * Lists the ways a call can end, each with the status code reported to the platform.
 * getUploadPlatformStatus is static and takes the constant, so passing null throws
 * NullPointerException.
 */
package com.oblafen.pglive;

/**
 * 通话结束原因，及结束通话请求上报平台的状态码
 */
public enum RenderEndReason {
    Hangup(1),      // 用户挂断
    NormalEnd(2),   // 开门后通话时长到
    TimeoutEnd(3),  // 未开门通话时长到
    Answered(4),    // 已被他人接听
    Terminated(5),  // 采集端挂断
    Cancelled(6);   // 通话建立前取消

    private final int uploadPlatformStatus;

    RenderEndReason(int uploadPlatformStatus) {
        this.uploadPlatformStatus = uploadPlatformStatus;
    }

    public static int getUploadPlatformStatus(RenderEndReason reason) {
        return reason.uploadPlatformStatus;
    }
}
