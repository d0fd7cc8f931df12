/*
 * Implements a 16-byte block cipher behind the BouncyCastle BlockCipher interface, imported from
 * the org2.bouncycastle package. The constructor fills a per-instance substitution table and 32
 * round constants. init checks for a 16-byte KeyParameter, records the direction and expands the
 * key into 32 round-key words, reversing their order for decryption. processBlock checks buffer
 * bounds and calls sms4Crypt, which packs the block into four big-endian words, runs 32 rounds of
 * substitution and linear mixing, and writes the words back in reverse order. Both directions
 * share one round function, so they differ only in the order of the round keys that the last init
 * produced.
 */
package com.tellafen.ext.crypto.sm4;

import org2.bouncycastle.crypto.BlockCipher;
import org2.bouncycastle.crypto.CipherParameters;
import org2.bouncycastle.crypto.DataLengthException;
import org2.bouncycastle.crypto.params.KeyParameter;

public class SM4Engine implements BlockCipher {
    /**
     * Set by init before key expansion, because sms4KeyExt reads it to decide whether to reverse
     * the round keys.
     */
    private boolean forEncryption;
    /**
     * Holds the 32 expanded key words, one per round; each init overwrites it in place, and every
     * processBlock call reads it.
     */
    private int[] roundKey = new int[32];
    private static final int BLOCK = 16;
    /**
     * 256-entry substitution table indexed by an unsigned byte; entries are stored as signed Java
     * bytes, so every lookup masks with & 255.
     */
    private byte[] sBox;
    /**
     * Per-round constants for the key schedule, consumed one per round key in index order 0 to 31.
     */
    private int[] CK;
    public static final int ROUND = 32;

    public SM4Engine() {
        // Each instance builds its own table; values above 127 are written as negative bytes, and
        // byteSub masks them back to the 0 to 255 range.
        byte[] SBOX = new byte[256];
        SBOX[0] = -42;
        SBOX[1] = -112;
        SBOX[2] = -23;
        SBOX[3] = -2;
        SBOX[4] = -52;
        SBOX[5] = -31;
        SBOX[6] = 61;
        SBOX[7] = -73;
        SBOX[8] = 22;
        SBOX[9] = -74;
        SBOX[10] = 20;
        SBOX[11] = -62;
        SBOX[12] = 40;
        SBOX[13] = -5;
        SBOX[14] = 44;
        SBOX[15] = 5;
        SBOX[16] = 43;
        SBOX[17] = 103;
        SBOX[18] = -102;
        SBOX[19] = 118;
        SBOX[20] = 42;
        SBOX[21] = -66;
        SBOX[22] = 4;
        SBOX[23] = -61;
        SBOX[24] = -86;
        SBOX[25] = 68;
        SBOX[26] = 19;
        SBOX[27] = 38;
        SBOX[28] = 73;
        SBOX[29] = -122;
        SBOX[30] = 6;
        SBOX[31] = -103;
        SBOX[32] = -100;
        SBOX[33] = 66;
        SBOX[34] = 80;
        SBOX[35] = -12;
        SBOX[36] = -111;
        SBOX[37] = -17;
        SBOX[38] = -104;
        SBOX[39] = 122;
        SBOX[40] = 51;
        SBOX[41] = 84;
        SBOX[42] = 11;
        SBOX[43] = 67;
        SBOX[44] = -19;
        SBOX[45] = -49;
        SBOX[46] = -84;
        SBOX[47] = 98;
        SBOX[48] = -28;
        SBOX[49] = -77;
        SBOX[50] = 28;
        SBOX[51] = -87;
        SBOX[52] = -55;
        SBOX[53] = 8;
        SBOX[54] = -24;
        SBOX[55] = -107;
        SBOX[56] = -128;
        SBOX[57] = -33;
        SBOX[58] = -108;
        SBOX[59] = -6;
        SBOX[60] = 117;
        SBOX[61] = -113;
        SBOX[62] = 63;
        SBOX[63] = -90;
        SBOX[64] = 71;
        SBOX[65] = 7;
        SBOX[66] = -89;
        SBOX[67] = -4;
        SBOX[68] = -13;
        SBOX[69] = 115;
        SBOX[70] = 23;
        SBOX[71] = -70;
        SBOX[72] = -125;
        SBOX[73] = 89;
        SBOX[74] = 60;
        SBOX[75] = 25;
        SBOX[76] = -26;
        SBOX[77] = -123;
        SBOX[78] = 79;
        SBOX[79] = -88;
        SBOX[80] = 104;
        SBOX[81] = 107;
        SBOX[82] = -127;
        SBOX[83] = -78;
        SBOX[84] = 113;
        SBOX[85] = 100;
        SBOX[86] = -38;
        SBOX[87] = -117;
        SBOX[88] = -8;
        SBOX[89] = -21;
        SBOX[90] = 15;
        SBOX[91] = 75;
        SBOX[92] = 112;
        SBOX[93] = 86;
        SBOX[94] = -99;
        SBOX[95] = 53;
        SBOX[96] = 30;
        SBOX[97] = 36;
        SBOX[98] = 14;
        SBOX[99] = 94;
        SBOX[100] = 99;
        SBOX[101] = 88;
        SBOX[102] = -47;
        SBOX[103] = -94;
        SBOX[104] = 37;
        SBOX[105] = 34;
        SBOX[106] = 124;
        SBOX[107] = 59;
        SBOX[108] = 1;
        SBOX[109] = 33;
        SBOX[110] = 120;
        SBOX[111] = -121;
        SBOX[112] = -44;
        SBOX[114] = 70;
        SBOX[115] = 87;
        SBOX[116] = -97;
        SBOX[117] = -45;
        SBOX[118] = 39;
        SBOX[119] = 82;
        SBOX[120] = 76;
        SBOX[121] = 54;
        SBOX[122] = 2;
        SBOX[123] = -25;
        SBOX[124] = -96;
        SBOX[125] = -60;
        SBOX[126] = -56;
        SBOX[127] = -98;
        SBOX[128] = -22;
        SBOX[129] = -65;
        SBOX[130] = -118;
        SBOX[131] = -46;
        SBOX[132] = 64;
        SBOX[133] = -57;
        SBOX[134] = 56;
        SBOX[135] = -75;
        SBOX[136] = -93;
        SBOX[137] = -9;
        SBOX[138] = -14;
        SBOX[139] = -50;
        SBOX[140] = -7;
        SBOX[141] = 97;
        SBOX[142] = 21;
        SBOX[143] = -95;
        SBOX[144] = -32;
        SBOX[145] = -82;
        SBOX[146] = 93;
        SBOX[147] = -92;
        SBOX[148] = -101;
        SBOX[149] = 52;
        SBOX[150] = 26;
        SBOX[151] = 85;
        SBOX[152] = -83;
        SBOX[153] = -109;
        SBOX[154] = 50;
        SBOX[155] = 48;
        SBOX[156] = -11;
        SBOX[157] = -116;
        SBOX[158] = -79;
        SBOX[159] = -29;
        SBOX[160] = 29;
        SBOX[161] = -10;
        SBOX[162] = -30;
        SBOX[163] = 46;
        SBOX[164] = -126;
        SBOX[165] = 102;
        SBOX[166] = -54;
        SBOX[167] = 96;
        SBOX[168] = -64;
        SBOX[169] = 41;
        SBOX[170] = 35;
        SBOX[171] = -85;
        SBOX[172] = 13;
        SBOX[173] = 83;
        SBOX[174] = 78;
        SBOX[175] = 111;
        SBOX[176] = -43;
        SBOX[177] = -37;
        SBOX[178] = 55;
        SBOX[179] = 69;
        SBOX[180] = -34;
        SBOX[181] = -3;
        SBOX[182] = -114;
        SBOX[183] = 47;
        SBOX[184] = 3;
        SBOX[185] = -1;
        SBOX[186] = 106;
        SBOX[187] = 114;
        SBOX[188] = 109;
        SBOX[189] = 108;
        SBOX[190] = 91;
        SBOX[191] = 81;
        SBOX[192] = -115;
        SBOX[193] = 27;
        SBOX[194] = -81;
        SBOX[195] = -110;
        SBOX[196] = -69;
        SBOX[197] = -35;
        SBOX[198] = -68;
        SBOX[199] = 127;
        SBOX[200] = 17;
        SBOX[201] = -39;
        SBOX[202] = 92;
        SBOX[203] = 65;
        SBOX[204] = 31;
        SBOX[205] = 16;
        SBOX[206] = 90;
        SBOX[207] = -40;
        SBOX[208] = 10;
        SBOX[209] = -63;
        SBOX[210] = 49;
        SBOX[211] = -120;
        SBOX[212] = -91;
        SBOX[213] = -51;
        SBOX[214] = 123;
        SBOX[215] = -67;
        SBOX[216] = 45;
        SBOX[217] = 116;
        SBOX[218] = -48;
        SBOX[219] = 18;
        SBOX[220] = -72;
        SBOX[221] = -27;
        SBOX[222] = -76;
        SBOX[223] = -80;
        SBOX[224] = -119;
        SBOX[225] = 105;
        SBOX[226] = -105;
        SBOX[227] = 74;
        SBOX[228] = 12;
        SBOX[229] = -106;
        SBOX[230] = 119;
        SBOX[231] = 126;
        SBOX[232] = 101;
        SBOX[233] = -71;
        SBOX[234] = -15;
        SBOX[235] = 9;
        SBOX[236] = -59;
        SBOX[237] = 110;
        SBOX[238] = -58;
        SBOX[239] = -124;
        SBOX[240] = 24;
        SBOX[241] = -16;
        SBOX[242] = 125;
        SBOX[243] = -20;
        SBOX[244] = 58;
        SBOX[245] = -36;
        SBOX[246] = 77;
        SBOX[247] = 32;
        SBOX[248] = 121;
        SBOX[249] = -18;
        SBOX[250] = 95;
        SBOX[251] = 62;
        SBOX[252] = -41;
        SBOX[253] = -53;
        SBOX[254] = 57;
        SBOX[255] = 72;
        this.sBox = SBOX;
        // Exactly 32 entries are needed, since sms4KeyExt indexes CK[t + 3] with t running up to
        // 28.
        this.CK = new int[]{462357, 472066609, 943670861, 1415275113, 1886879365, -1936483679, -1464879427, -993275175, -521670923, -66909679, 404694573, 876298825, 1347903077, 1819507329, -2003855715, -1532251463, -1060647211, -589042959, -117504499, 337322537, 808926789, 1280531041, 1752135293, -2071227751, -1599623499, -1128019247, -656414995, -184876535, 269950501, 741554753, 1213159005, 1684763257};
    }

    @Override
    public void init(boolean forEncryption, CipherParameters param) throws IllegalArgumentException {
        // Only a raw KeyParameter is accepted; anything else, such as a parameter object wrapping
        // a key with an IV, is rejected here.
        if (!(param instanceof KeyParameter)) {
            throw new IllegalArgumentException("invalid parameter passed to DES init - " + param.getClass().getName());
        } else {
            KeyParameter p = (KeyParameter)param;
            if (p.getKey().length != 16) {
                throw new IllegalArgumentException("SM4 key length is wrong - should be 16 bytes");
            } else {
                // The direction must be stored before expansion, since sms4KeyExt reverses the
                // round keys only when this flag is false.
                this.forEncryption = forEncryption;
                this.sms4KeyExt(p.getKey(), this.roundKey);
            }
        }
    }

    @Override
    public String getAlgorithmName() {
        return "SM4";
    }

    @Override
    public int getBlockSize() {
        // Matches the 16 bytes that processBlock checks for and sms4Crypt consumes and produces.
        return 16;
    }

    @Override
    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException {
        if (this.roundKey == null) {
            throw new IllegalStateException("sm4engine not initialised");
        } else if (inOff + 16 > in.length) {
            throw new DataLengthException("input buffer too short");
        } else if (outOff + 16 > out.length) {
            throw new DataLengthException("output buffer too short");
        } else {
            // Output may be the same array as input, because sms4Crypt reads all 16 input bytes
            // into words before writing any output.
            this.sms4Crypt(in, inOff, out, outOff, this.roundKey);
            return 16;
        }
    }

    @Override
    public void reset() {
    }

    /**
     * Substitutes each of the four bytes of A through sBox independently; for example, 0x00000001
     * becomes sBox[0] in each of the top three bytes and sBox[1] in the low byte.
     */
    private int byteSub(int A) {
        return (this.sBox[A >>> 24 & 255] & 255) << 24 | (this.sBox[A >>> 16 & 255] & 255) << 16 | (this.sBox[A >>> 8 & 255] & 255) << 8 | this.sBox[A & 255] & 255;
    }

    /**
     * Linear mixing for the data rounds, XORing the word with four left rotations of itself so
     * that each output bit depends on five input bits.
     */
    private int L1(int B) {
        return B ^ this.rotl(B, 2) ^ this.rotl(B, 10) ^ this.rotl(B, 18) ^ this.rotl(B, 24);
    }

    /**
     * Lighter mixing used only in key expansion, with two rotations instead of four.
     */
    private int L2(int B) {
        return B ^ this.rotl(B, 13) ^ this.rotl(B, 23);
    }

    /**
     * Package-visible, so callers in this package can bypass processBlock's bounds checks and
     * supply their own round-key array, which must hold at least 32 words.
     */
    void sms4Crypt(byte[] Input, int inOff, byte[] Output, int outOff, int[] rk) {
        int[] r = new int[4];
        int[] absOffset = new int[4];

        int t;
        // Packs the 16 input bytes into four big-endian words; bytes 01 02 03 04 become r[0] =
        // 0x01020304.
        for(t = 0; t < 4; ++t) {
            absOffset[0] = Input[inOff + 0 + t * 4] & 255;
            absOffset[1] = Input[inOff + 1 + t * 4] & 255;
            absOffset[2] = Input[inOff + 2 + t * 4] & 255;
            absOffset[3] = Input[inOff + 3 + t * 4] & 255;
            r[t] = absOffset[0] << 24 | absOffset[1] << 16 | absOffset[2] << 8 | absOffset[3];
        }

        // Eight passes of four rounds each give the 32 rounds; each round replaces one word using
        // the other three and the next round key, so the roles rotate without copying words.
        for(t = 0; t < 32; t += 4) {
            r[0] ^= this.L1(this.byteSub(r[1] ^ r[2] ^ r[3] ^ rk[t + 0]));
            r[1] ^= this.L1(this.byteSub(r[2] ^ r[3] ^ r[0] ^ rk[t + 1]));
            r[2] ^= this.L1(this.byteSub(r[3] ^ r[0] ^ r[1] ^ rk[t + 2]));
            r[3] ^= this.L1(this.byteSub(r[0] ^ r[1] ^ r[2] ^ rk[t + 3]));
        }

        // output words are written in reverse order
        for(t = 0; t < 16; t += 4) {
            // With t = 0 this writes r[3] first, and with t = 12 it writes r[0] last, so the last
            // word updated leads the output.
            Output[outOff + t] = (byte)(r[3 - t / 4] >>> 24 & 255);
            Output[outOff + t + 1] = (byte)(r[3 - t / 4] >>> 16 & 255);
            Output[outOff + t + 2] = (byte)(r[3 - t / 4] >>> 8 & 255);
            Output[outOff + t + 3] = (byte)(r[3 - t / 4] & 255);
        }

    }

    private void sms4KeyExt(byte[] Key, int[] rk) {
        int[] r = new int[4];
        int[] MK = new int[4];

        int t;
        // Packs the 16 key bytes into four big-endian words, the same way sms4Crypt packs a data
        // block.
        for(t = 0; t < 4; ++t) {
            MK[0] = Key[0 + t * 4] & 255;
            MK[1] = Key[1 + t * 4] & 255;
            MK[2] = Key[2 + t * 4] & 255;
            MK[3] = Key[3 + t * 4] & 255;
            r[t] = MK[0] << 24 | MK[1] << 16 | MK[2] << 8 | MK[3];
        }

        // Each key word is XORed with a fixed constant before the schedule rounds begin.
        r[0] ^= -1548633402;
        r[1] ^= 1453994832;
        r[2] ^= 1736282519;
        r[3] ^= -1301273892;

        for(t = 0; t < 32; t += 4) {
            // Each new word is stored as a round key and also kept in r, so later rounds build on
            // the updated words; rk[t] comes from CK[t].
            rk[t + 0] = r[0] ^= this.L2(this.byteSub(r[1] ^ r[2] ^ r[3] ^ this.CK[t + 0]));
            rk[t + 1] = r[1] ^= this.L2(this.byteSub(r[2] ^ r[3] ^ r[0] ^ this.CK[t + 1]));
            rk[t + 2] = r[2] ^= this.L2(this.byteSub(r[3] ^ r[0] ^ r[1] ^ this.CK[t + 2]));
            rk[t + 3] = r[3] ^= this.L2(this.byteSub(r[0] ^ r[1] ^ r[2] ^ this.CK[t + 3]));
        }

        // decryption uses the round keys in reverse order
        if (!this.forEncryption) {
            // Swaps pairs from both ends, rk[0] with rk[31] up to rk[15] with rk[16]; 16 swaps
            // reverse all 32 keys, so decryption runs the encryption rounds backwards.
            for(t = 0; t < 16; ++t) {
                int tmp = rk[t];
                rk[t] = rk[31 - t];
                rk[31 - t] = tmp;
            }
        }

    }

    /**
     * Rotates x left by y bits; callers pass only 2 to 24, and for example rotl(0x80000000, 2)
     * gives 0x00000002 because the top bit wraps around.
     */
    private int rotl(int x, int y) {
        return x >>> 32 - y | x << y;
    }
}
