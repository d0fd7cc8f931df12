package com.tellafen.identity.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The mac of the interface envelope: HMAC-SHA256 (codeType "SHA256") of the data with the app's mac key, in hex.
 */
public class SHA256 {

    public static String getHmacMd5Str(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Both key and data are taken as UTF-8 bytes.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] b = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                // Upper-case hex, two digits per byte: the 32-byte mac gives 64 characters.
                sb.append(String.format("%02X", x & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null key or data, surfaces as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
