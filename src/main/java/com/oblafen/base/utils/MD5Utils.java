/*
 * Hashes the UTF-8 bytes of the text with MD5. Each of the 16 bytes becomes two uppercase hex
 * digits, for 32 characters. %02X keeps leading zeros and reads a byte as unsigned, so 10 becomes
 * 0A and -1 becomes FF.
 */
package com.oblafen.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * UTF-8字节的MD5，32位大写十六进制
     */
    public static String digest(String text) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // 每个Java平台都必须提供MD5
            throw new IllegalStateException(e);
        }
    }
}
