// Stand-in for the ZF SDK software algorithm helper (com.zf.algsoftimp.AlgSoftImp): SM4-ECB encryption in software.
package com.zf.algsoftimp;

import com.zf.softtoken.Soft;

public class AlgSoftImp {
    /** SM4-ECB of the first len bytes of in (a whole number of blocks) under the 16-byte key, written to out. */
    public int sm4_encrypt(byte[] key, byte[] in, int len, byte[] out) {
        byte[] r = Soft.sym("SM4", true, java.util.Arrays.copyOf(key, 16), false, null, false, java.util.Arrays.copyOf(in, len));
        return r == null ? -1 : Soft.put(r, out) < 0 ? -1 : 0;
    }
}
