/*
 * Pairs an algorithm name string, either a bare cipher name or a cipher/mode/padding triple, with
 * the numeric PKCS#11 mechanism identifier used for it; the accessors read and write the two
 * fields directly.
 */
package com.tellafen.crypto.imp.pkcs11;

/**
 * <p>
 * 密钥块算法和IAIK PKCS11的算法标识
 * </p>
 */
public class MechanismConfig {
    private long mechanism;
    private String alg;

    public MechanismConfig(String alg, long mechanism) {
        this.mechanism = mechanism;
        this.alg = alg;
    }

    public long getMechanism() {
        return mechanism;
    }

    public void setMechanism(long mechanism) {
        this.mechanism = mechanism;
    }

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }
}
