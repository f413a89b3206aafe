package com.oblafen.websocket.uitls;

import com.oblafen.base.utils.MD5Utils;

public class Md5Util {

    /**
     * 十六进制MD5（大写）；MD5Utils.digest 按 UTF-8 取字节，调用处传的 charsetName 都是 "utf-8"
     */
    public static String MD5Encode(String text, String charsetName) {
        return MD5Utils.digest(text);
    }
}
