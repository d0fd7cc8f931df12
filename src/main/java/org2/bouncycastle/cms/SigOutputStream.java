/*
 * Adapts a java.security.Signature to an OutputStream, so every byte written is passed to the
 * signature's update. Any SignatureException is rethrown as CMSStreamException, with the original
 * kept as the cause.
 */
package org2.bouncycastle.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

class SigOutputStream
        extends OutputStream
{
    /**
     * The stream only calls update and never sign or verify, so the caller must initialise sig
     * beforehand and finish it afterwards.
     */
    private final Signature sig;

    SigOutputStream(
            Signature sig)
    {
        this.sig = sig;
    }

    public void write(
            byte[] bytes,
            int off,
            int len)
            throws IOException
    {
        try {
            sig.update(bytes, off, len);
        } catch (SignatureException e) {
            throw new CMSStreamException("signature problem: " + e, e);
        }
    }

    public void write(
            int b)
            throws IOException
    {
        try {
            sig.update((byte) b);
        } catch (SignatureException e) {
            throw new CMSStreamException("signature problem: " + e, e);
        }
    }
}
