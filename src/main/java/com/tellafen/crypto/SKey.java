package com.tellafen.crypto;

/**
 * A secret (symmetric) key of a device: the name it is stored under and its key bytes.
 */
public class SKey {

    private String name;

    private byte[] key;

    /**
     * The array is stored as given, not copied.
     */
    public SKey(String name, byte[] key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in this key.
     */
    public byte[] getKey() {
        return key;
    }
}
