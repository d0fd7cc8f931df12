/*
 * Pulls raw bytes from the wrapped stream in 4096-byte reads, runs each read through
 * symCryptUpdate and hands out the crypter's output from an internal buffer, appending the
 * symCryptFinal output once at end of input. buffer and position hold the output not yet returned,
 * and finished records that symCryptFinal has run. Both read methods, and skip through read(), go
 * through fill first.
 */
package com.tellafen.crypto.util;

import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.SymCryptException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the underlying stream through a SymCrypter, like javax.crypto.CipherInputStream: the
 * bytes read are the crypter's output, ending with symCryptFinal.
 */
public class SymCrypterInputStream extends FilterInputStream {

    private SymCrypter crypter;

    private byte[] buffer = new byte[0];

    private int position = 0;

    private boolean finished = false;

    public SymCrypterInputStream(InputStream in, SymCrypter crypter) {
        super(in);
        this.crypter = crypter;
    }

    /**
     * Fills the buffer with the next output of the crypter; false once all of it was read.
     */
    private boolean fill() throws IOException {
        byte[] inBuf = new byte[4096];
        // Loops because an update can yield no bytes, so one underlying read may not be enough to
        // produce any output.
        while (position >= buffer.length) {
            if (finished) {
                return false;
            }
            try {
                int count = in.read(inBuf);
                if (count < 0) {
                    finished = true;
                    buffer = crypter.symCryptFinal();
                } else {
                    buffer = crypter.symCryptUpdate(inBuf, 0, count);
                }
            } catch (SymCryptException e) {
                throw new IOException(e.getMessage(), e);
            }
            // A null result from the crypter is treated as empty, so the loop reads on instead of
            // failing on buffer.length.
            if (buffer == null) {
                buffer = new byte[0];
            }
            position = 0;
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return buffer[position++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        // Returns at most what is already buffered, so a call can return fewer than len bytes
        // before the end; with len 100 and 30 bytes buffered it returns 30.
        int count = Math.min(len, buffer.length - position);
        System.arraycopy(buffer, position, b, off, count);
        position += count;
        return count;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        // Skips by reading output byte by byte, because skipping in the wrapped stream would drop
        // input the crypter has not seen.
        while (skipped < n && read() >= 0) {
            skipped++;
        }
        return skipped;
    }

    @Override
    public int available() {
        // Counts only output already produced, not bytes still in the wrapped stream, so 0 does
        // not mean end of stream.
        return buffer.length - position;
    }

    @Override
    public boolean markSupported() {
        // Output is discarded once the buffer refills, so there is nothing to reset to.
        return false;
    }
}
