package com.tellafen.crypto.util;

/**
 * Byte conversions for the key blobs exchanged with devices.
 */
public class Convertor {

    /**
     * The int as 4 bytes, least significant first (the byte order of the device key blobs).
     */
    public static byte[] intToByte(int value) {
        // Example: 0x12345678 gives {0x78, 0x56, 0x34, 0x12}; each cast keeps the low 8 bits.
        return new byte[] {
                (byte) value,
                (byte) (value >> 8),
                (byte) (value >> 16),
                (byte) (value >> 24)
        };
    }
}
