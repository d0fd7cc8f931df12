/*
 * Keeps the 8-word chaining value in V and collects each 64-byte block as 16 big-endian words in
 * W. GeneralDigest buffers bytes and calls processWord per word, and at finish pads and calls
 * processLength, which writes the bit length into W[14] and W[15]. processBlock expands W to 68
 * words, runs 64 rounds and XORs the result into V. doFinal writes V out big-endian and resets to
 * IV, so an instance can be reused.
 */
package com.tellafen.ext.digest.sm3;

import org2.bouncycastle.crypto.digests.GeneralDigest;

/**
 * SM3 hash (GB/T 32905): 512-bit blocks, big-endian words, 256-bit output. Padding and length
 * handling are the same as SHA-256, so they come from GeneralDigest.
 */
public class SM3Engine extends GeneralDigest {
    private static final int DIGEST_LENGTH = 32;
    /**
     * Initial chaining value, copied into V on every reset.
     */
    private static final int[] IV = {0x7380166f, 0x4914b2b9, 0x172442d7, 0xda8a0600,
            0xa96f30bc, 0x163138aa, 0xe38dee4d, 0xb0fb0e4e};

    private final int[] V = new int[8];
    /**
     * 16 message words plus 52 expanded ones; the second word set of the rounds is computed on the
     * fly as W[j] ^ W[j + 4].
     */
    private final int[] W = new int[68];
    private int wOff;

    public SM3Engine() {
        reset();
    }

    /**
     * The buffered words are copied too, so a copy can finish a partly filled block on its own.
     */
    public SM3Engine(SM3Engine t) {
        super(t);
        System.arraycopy(t.V, 0, V, 0, V.length);
        System.arraycopy(t.W, 0, W, 0, W.length);
        wOff = t.wOff;
    }

    @Override
    public String getAlgorithmName() {
        return "SM3";
    }

    @Override
    public int getDigestSize() {
        return DIGEST_LENGTH;
    }

    @Override
    protected void processWord(byte[] in, int inOff) {
        W[wOff++] = (in[inOff] & 0xff) << 24 | (in[inOff + 1] & 0xff) << 16
                | (in[inOff + 2] & 0xff) << 8 | (in[inOff + 3] & 0xff);
        // 16 words make one 512-bit block.
        if (wOff == 16) {
            processBlock();
        }
    }

    @Override
    protected void processLength(long bitLength) {
        // With 15 words filled only one slot is left, too few for the 64-bit length, so it is
        // zeroed and the block is processed first, leaving a new block for the length.
        if (wOff > 14) {
            W[wOff] = 0;
            wOff++;
            processBlock();
        }
        while (wOff < 14) {
            W[wOff++] = 0;
        }
        // High and low halves of the message length in bits, in the same big-endian word order.
        W[14] = (int) (bitLength >>> 32);
        W[15] = (int) bitLength;
        wOff = 16;
    }

    @Override
    public int doFinal(byte[] out, int outOff) {
        finish();
        for (int i = 0; i < 8; i++) {
            int v = V[i];
            out[outOff + i * 4] = (byte) (v >>> 24);
            out[outOff + i * 4 + 1] = (byte) (v >>> 16);
            out[outOff + i * 4 + 2] = (byte) (v >>> 8);
            out[outOff + i * 4 + 3] = (byte) v;
        }
        // Resetting after output lets the next update start a new message.
        reset();
        return DIGEST_LENGTH;
    }

    @Override
    public void reset() {
        super.reset();
        System.arraycopy(IV, 0, V, 0, IV.length);
        wOff = 0;
        // Clearing W leaves no expanded words from an earlier message.
        for (int i = 0; i < W.length; i++) {
            W[i] = 0;
        }
    }

    @Override
    protected void processBlock() {
        for (int j = 16; j < 68; j++) {
            // Each new word mixes five earlier ones through P1, filling W[16] to W[67].
            W[j] = P1(W[j - 16] ^ W[j - 9] ^ rotl(W[j - 3], 15)) ^ rotl(W[j - 13], 7) ^ W[j - 6];
        }
        int A = V[0], B = V[1], C = V[2], D = V[3], E = V[4], F = V[5], G = V[6], H = V[7];
        for (int j = 0; j < 64; j++) {
            int a12 = rotl(A, 12);
            // The round constant switches after round 15 and is rotated left by j mod 32; for j =
            // 40 the second constant is rotated by 8.
            int SS1 = rotl(a12 + E + rotl(j < 16 ? 0x79cc4519 : 0x7a879d8a, j % 32), 7);
            int SS2 = SS1 ^ a12;
            int TT1, TT2;
            // Rounds 0–15 use XOR for both boolean functions; later rounds use majority and
            // choice.
            if (j < 16) {
                TT1 = (A ^ B ^ C) + D + SS2 + (W[j] ^ W[j + 4]);
                TT2 = (E ^ F ^ G) + H + SS1 + W[j];
            } else {
                TT1 = ((A & B) | (A & C) | (B & C)) + D + SS2 + (W[j] ^ W[j + 4]);
                TT2 = ((E & F) | (~E & G)) + H + SS1 + W[j];
            }
            D = C;
            C = rotl(B, 9);
            B = A;
            A = TT1;
            H = G;
            G = rotl(F, 19);
            F = E;
            E = P0(TT2);
        }
        // The new state is XORed into the previous chaining value rather than added.
        V[0] ^= A; V[1] ^= B; V[2] ^= C; V[3] ^= D;
        V[4] ^= E; V[5] ^= F; V[6] ^= G; V[7] ^= H;
        wOff = 0;
    }

    private static int P0(int x) {
        return x ^ rotl(x, 9) ^ rotl(x, 17);
    }

    private static int P1(int x) {
        return x ^ rotl(x, 15) ^ rotl(x, 23);
    }

    private static int rotl(int x, int n) {
        // For n = 0, as at rounds 0 and 32, Java masks the shift of 32 to 0, so this returns x
        // unchanged.
        return (x << n) | (x >>> (32 - n));
    }
}
