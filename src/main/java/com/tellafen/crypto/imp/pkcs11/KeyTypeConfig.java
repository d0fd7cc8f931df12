/*
 * Pairs an algorithm name string with a numeric PKCS#11 key type, as a mutable holder whose
 * accessors just read and write the two fields.
 */
package com.tellafen.crypto.imp.pkcs11;

/**
 * <p>
 * 密钥块算法和IAIK PKCS11的密钥类型
 * </p>
 */
public class KeyTypeConfig {
    private long keyType;
    private String alg;

    public long getKeyType() {
        return keyType;
    }

    public void setKeyType(long keyType) {
        this.keyType = keyType;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public KeyTypeConfig(String alg, long keyType) {
        this.keyType = keyType;
        this.alg = alg;
    }
}
