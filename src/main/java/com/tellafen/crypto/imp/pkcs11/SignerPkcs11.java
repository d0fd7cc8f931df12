/*
 * Feeds data to a session's signing operation and wraps each failure in SignException. Only update
 * and final are called here, so signing must already have been started on the session.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;

import iaik.pkcs.pkcs11.Session;

/**
 * <p>
 * 签名实现
 * </p>
 *
 */
public class SignerPkcs11 extends SignerBase {

    private Session session;

    public SignerPkcs11(Session session) {
        this.session = session;
    }

    @Override
    public void signUpdate(byte[] data, int offset, int size)
            throws SignException {
        // The slice is copied because signUpdate takes a whole array. A bad offset or size throws
        // an unchecked exception before the try block.
        byte[] d = new byte[size];
        System.arraycopy(data, offset, d, 0, size);
        try {
            session.signUpdate(d);
        } catch (Exception ex) {
            throw new SignException(ex);
        }
    }

    @Override
    public byte[] signFinal() throws SignException {
        try {
            return session.signFinal();
        } catch (Exception ex) {
            throw new SignException(ex);
        }
    }

    @Override
    public void cancel() throws SignException {
        // Cancelling is refused every time, with a SignException whose message says the operation
        // is not supported.
        SignException ex = new SignException();
        ex.setDetailMessage("不支持取消操作");
        throw ex;
    }

}
