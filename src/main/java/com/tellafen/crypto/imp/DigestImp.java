/*
 * Computes message digests through a Bouncy Castle engine: init chooses the engine by algorithm
 * name, update feeds data, and getDigest finishes the hash, while the digest helpers run update
 * and getDigest in one call. init must come first.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Digest;
import com.tellafen.ext.digest.sm3.SM3Engine;

public class DigestImp implements Digest {
    private org2.bouncycastle.crypto.Digest digest;

    public DigestImp() {

    }

    @Override
    public void init(String algInfo) {
        // Only "SM3" selects an engine; other names leave the field unchanged.
        if (algInfo.equals("SM3")) {
            digest = new SM3Engine();
        }

    }

    @Override
    public void update(byte[] dataBuf, int offset, int dataLen) {

        digest.update(dataBuf, offset, dataLen);

    }

    @Override
    public byte[] getDigest() {

        byte[] t = new byte[digest.getDigestSize()];
        // Bouncy Castle's doFinal also resets the engine, so the same object can start a new hash.
        digest.doFinal(t, 0);
        return t;

    }

    @Override
    public byte[] digest(byte[] dataBuf, int offset, int dataLen) {
       update(dataBuf,offset,dataLen);
        return getDigest();
    }

    @Override
    public byte[] digest(byte[] dataBuf) {
        update(dataBuf,0,dataBuf.length);
        return getDigest();
    }
}
