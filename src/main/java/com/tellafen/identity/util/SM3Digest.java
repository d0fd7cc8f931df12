package com.tellafen.identity.util;

import com.tellafen.ext.digest.sm3.SM3Engine;

import java.nio.charset.StandardCharsets;

/**
 * SM3 (GB/T 32905-2016) hash, used for the mac value of CreateJson's linked parameter string.
 */
public class SM3Digest {

    /** The SM3 hash of the UTF-8 text, in lower-case hex. */
    public static String getMacValue(String text) {
        // A null text throws NullPointerException.
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        SM3Engine sm3 = new SM3Engine();
        sm3.update(in, 0, in.length);
        byte[] h = new byte[sm3.getDigestSize()];
        // The SM3 digest is 32 bytes, giving 64 lower-case hex characters. This is unlike SHA256's
        // upper-case output, so the two strings are not interchangeable.
        sm3.doFinal(h, 0);
        StringBuilder sb = new StringBuilder();
        for (byte b : h) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
