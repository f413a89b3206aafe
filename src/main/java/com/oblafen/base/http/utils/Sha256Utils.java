/*
 * Hashes the UTF-8 bytes of a string with SHA-256 and returns 64 lowercase hex characters.
 */
package com.oblafen.base.http.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Sha256Utils {

    /**
     * SHA-256，小写十六进制
     */
    public static String encode(String content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps leading zeros, so byte 0x0a becomes "0a", and a negative byte prints as
            // two digits: -1 gives "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
