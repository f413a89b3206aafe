/*
 * Captures, when constructed, the X5 cookie string stored for the platform URL; later cookie
 * changes are not reflected in the object.
 */
package com.oblafen.base.preferences;

import com.oblafen.base.constant.PlatformConfig;
import com.tencent.smtt.sdk.CookieManager;

/**
 * 登录授权成功时平台地址下的 X5 Cookie，以 Gson JSON 保存。
 */
public class LoginCookie {
    private String url;
    private String cookie;

    public LoginCookie(CookieManager cookieManager) {
        this.url = PlatformConfig.getPlatformUrl();
        this.cookie = cookieManager.getCookie(url);
    }
}
