/*
 * Returns MD5Utils.digest(text) as it is.
 */
package com.oblafen.zwsh.websocket.uitls;

import com.oblafen.base.utils.MD5Utils;

public class Md5Util {

    /**
     * UTF-8 字节的十六进制MD5（大写，调用处自行转小写）
     */
    public static String encrypt(String text) {
        return MD5Utils.digest(text);
    }
}
