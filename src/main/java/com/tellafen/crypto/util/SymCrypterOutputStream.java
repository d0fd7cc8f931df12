/*
 * Passes every write through symCryptUpdate and forwards whatever output it returns to the wrapped
 * stream. close runs symCryptFinal once, writes its output, then flushes and closes the wrapped
 * stream, and the closed flag makes any later close do nothing.
 */
package com.tellafen.crypto.util;

import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.SymCryptException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes through a SymCrypter to the underlying stream, like javax.crypto.CipherOutputStream:
 * close() writes the output of symCryptFinal and closes the underlying stream.
 */
public class SymCrypterOutputStream extends FilterOutputStream {

    private SymCrypter crypter;

    private boolean closed = false;

    public SymCrypterOutputStream(OutputStream out, SymCrypter crypter) {
        super(out);
        this.crypter = crypter;
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte reaches the crypter as a one-byte update; output reaches the wrapped
        // stream only when the crypter releases it.
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            byte[] output = crypter.symCryptUpdate(b, off, len);
            if (output != null) {
                out.write(output);
            }
        } catch (SymCryptException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before symCryptFinal, so a failing final step still marks the stream closed and a
        // second close does not run the final step again.
        closed = true;
        try {
            byte[] output = crypter.symCryptFinal();
            if (output != null) {
                out.write(output);
            }
        } catch (SymCryptException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            // The wrapped stream is flushed and closed even when symCryptFinal throws.
            out.flush();
            out.close();
        }
    }
}
