/*
 * Symmetric key that keeps the algorithm name and bytes in the base SKey and also holds the
 * matching token-side SecretKey object.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.SKey;

import iaik.pkcs.pkcs11.objects.SecretKey;

/**
 * <p>
 * 对称密钥实现（P11）
 * </p>
 */
public class SKeyPkcs11 extends SKey {

    private SecretKey p11Key;

    public SKeyPkcs11(String alg, byte[] bytes, SecretKey p11Key) {
        super(alg, bytes);
        this.p11Key = p11Key;
    }

    public SecretKey getP11Key() {
        return p11Key;
    }
}
