/*
 * Collects the key strings under which app-wide settings are stored in SharedPreferences. The
 * string values, not the constant names, identify the stored entries.
 */
package com.oblafen.base.preferences;

public class AppPreferencesKey {
    /**
     * SharedPreferences 中存储 用户信息的key
     */
    public static final String USER_INFO = "userInfo";
    /**
     * SharedPreferences 中存储 服务器 Service 显示与否
     */
    public static final String SERVICE_VISIBILITY = "serviceVisibility";

    /**
     * 版本类型
     */
    public static final String VERSION_TYPE = "versionType";

    /**
     * 后台弹窗提醒
     */
    public static final String BACKGROUND_POPUP_REMINDERD = "backgroundPopupReminderd";

    /**
     * 自启动
     */
    public static final String AUTO_START_ENABLED = "autoStartEnabled";

    /**
     * Changing any of these strings would orphan values already saved under the old key.
     */
    public static final String Q5_WEBVIEW_ENABLE = "q5_webview_enable";
    public static final String Q5_WEBVIEW_LOADSTATUS = "q5WebviewLoadStatus";
}
