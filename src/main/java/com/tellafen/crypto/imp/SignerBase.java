/*
 * Template for signers: subclasses supply signUpdate over a byte range and signFinal, and this
 * class builds one-shot, Base64 and file-based signing on top of them. Each one-shot and file
 * entry point first asks the LICENSE singleton for a check and throws SignException, carrying the
 * check's message, when the result is 0. The streaming calls signUpdate and signFinalB64 skip that
 * check.
 */
package com.tellafen.crypto.imp;

import android.util.Base64;

import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class SignerBase implements Signer {
    public SignerBase() {}

    /**
     * The whole array is fed as one update and then finalized, so any data from earlier signUpdate
     * calls is part of the same signature.
     */
    @Override
    public byte[] sign(byte[] data) throws SignException, ConnectionException, LoginException {
        LICENSE.CheckLicenseResult cl = LICENSE.getInstance().checkLicense();
        if (cl.getResult() == 0) {
            SignException exception = new SignException();
            exception.setDetailMessage(cl.getMessage());
            throw exception;
        }
        signUpdate(data, 0, data.length);
        return signFinal();
    }

    @Override
    public abstract void signUpdate(byte[] data, int offset, int length) throws SignException;

    @Override
    public void signUpdate(byte[] data) throws SignException {
        signUpdate(data, 0, data.length);
    }

    @Override
    public abstract byte[] signFinal() throws SignException, ConnectionException, LoginException;

    @Override
    public String signFinalB64() throws SignException, ConnectionException, LoginException {
        // Android's Base64.DEFAULT adds line breaks every 76 characters and a trailing newline.
        return new String(Base64.encode(signFinal(), Base64.DEFAULT));
    }

    /**
     * The license is checked here and again inside sign, so a result of 0 fails before any data
     * reaches signUpdate.
     */
    @Override
    public String signB64(byte[] data) throws SignException, ConnectionException, LoginException {
        LICENSE.CheckLicenseResult cl = LICENSE.getInstance().checkLicense();
        if (cl.getResult() == 0) {
            SignException exception = new SignException();
            exception.setDetailMessage(cl.getMessage());
            throw exception;
        }
        return new String(Base64.encode(sign(data), Base64.DEFAULT));
    }

    @Override
    public byte[] signFile(String fileName) throws SignException, ConnectionException, LoginException {
        LICENSE.CheckLicenseResult cl = LICENSE.getInstance().checkLicense();
        if (cl.getResult() == 0) {
            SignException exception = new SignException();
            exception.setDetailMessage(cl.getMessage());
            throw exception;
        }
        // Reads in 4096-byte chunks until read returns 0 or -1. The stream is closed even if
        // signing throws. IO failures, including a missing file, come back wrapped in
        // SignException.
        try (InputStream is = new FileInputStream(new File(fileName))) {
            byte[] buf = new byte[4096];
            int count;
            while ((count = is.read(buf)) > 0) {
                signUpdate(buf, 0, count);
            }
            return signFinal();
        } catch (IOException e) {
            throw new SignException(e);
        }
    }

    @Override
    public String signFileB64(String fileName) throws SignException, ConnectionException, LoginException {
        LICENSE.CheckLicenseResult cl = LICENSE.getInstance().checkLicense();
        if (cl.getResult() == 0) {
            SignException exception = new SignException();
            exception.setDetailMessage(cl.getMessage());
            throw exception;
        }
        return new String(Base64.encode(signFile(fileName), Base64.DEFAULT));
    }
}
