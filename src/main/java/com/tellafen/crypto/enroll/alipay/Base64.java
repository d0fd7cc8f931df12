package com.tellafen.crypto.enroll.alipay;

/**
 * Base64 (RFC 2045) decoding, by the relocated BouncyCastle decoder; line breaks are skipped.
 */
public final class Base64 {

    /**
     * Only the static decode is used, so instances cannot be made.
     */
    private Base64() {
    }

    public static byte[] decode(String data) {
        return org2.bouncycastle.util.encoders.Base64.decode(data);
    }
}
