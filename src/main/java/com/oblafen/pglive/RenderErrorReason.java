/*
 * Lists the ways a call can fail, each with a platform status code from 11 to 14, distinct from
 * the 1 to 6 codes of RenderEndReason. The static getter throws NullPointerException on null.
 */
package com.oblafen.pglive;

/**
 * 通话出错原因，及结束通话请求上报平台的状态码
 */
public enum RenderErrorReason {
    LoginFailed(11),     // 通话服务登录失败或超时
    ConnectTimeout(12),  // 点对点连接超时
    Reject(13),          // 采集端拒绝
    InitializeError(14); // pgLib 初始化失败

    private final int uploadPlatformStatus;

    RenderErrorReason(int uploadPlatformStatus) {
        this.uploadPlatformStatus = uploadPlatformStatus;
    }

    public static int getUploadPlatformStatus(RenderErrorReason reason) {
        return reason.uploadPlatformStatus;
    }
}
