/*
 * Encrypts and decrypts the data text of platform messages with AES under one fixed 16-byte key.
 * encrypt produces Base64 without line breaks, and decrypt expects the same form.
 */
package com.oblafen.base.http.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 平台报文 data 字段的 AES 加解密（AES/ECB/PKCS5Padding，Base64 文本）
 */
public class HttpAesUtils {
    /**
     * 与平台约定的密钥；这里是本工程的占位值，替身平台（stubs/server）用同一个
     */
    private static final byte[] KEY = "zwsh-platform-16".getBytes(StandardCharsets.UTF_8);

    public static String encrypt(String content) throws Exception {
        // Text is UTF-8 encoded first. PKCS5 padding rounds up to whole 16-byte blocks, so 5 bytes
        // of text become 16 bytes, which is 24 Base64 characters.
        byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String decrypt(String content) throws Exception {
        // Invalid Base64, a wrong key or a length that is not a multiple of 16 bytes makes this
        // line throw, and the exception reaches the caller.
        byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(content, Base64.NO_WRAP));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        // A new Cipher is created on each call because a Cipher holds state and must not be shared
        // between threads.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }
}
