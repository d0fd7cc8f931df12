// Stand-in for the LongMai mToken "SOF" SDK application interface (com.longmai.security.plugin.SOF_AppLib):
// PIN login/change/unblock with retry counts, containers with sign (flag 1) and exchange (flag 0) key pairs and
// certificates, RSA/SM2 key generation, import, signing of a given digest, public-key encryption, private-key
// decryption, digests, DES/3DES/AES/SM4 and files, all on the in-memory mToken of SOF_DeviceLib.
package com.longmai.security.plugin;

import static com.longmai.security.plugin.SOF_DeviceLib.*;

import com.zf.softtoken.Soft;
import com.zf.softtoken.SoftToken;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.List;

public class SOF_AppLib {
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final byte[] SHA256_INFO = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    private final SoftToken.App app;

    SOF_AppLib(SoftToken.App app) {
        this.app = app;
    }

    /** 0 when the device is connected and (if needed) the user is logged in, else the failing status. */
    private int check(boolean login) {
        if (!connected) {
            return fail(ERR_NOT_CONNECTED);
        }
        if (login && !app.userIn) {
            return fail(ERR_SECURITY);
        }
        return OK;
    }

    private int pinFail(SoftToken.Pin pin, int[] retry) {
        retry[0] = pin.left;
        return fail(pin.locked() ? ERR_LOCKED : ERR_PIN + pin.left);
    }

    private static int out(byte[] data, byte[] out, int[] len) {
        if (Soft.put(data, out) < 0) {
            return fail(ERR_DATA);
        }
        len[0] = data.length;
        return OK;
    }

    public int SOF_Login(String pin, int[] retry) {
        int r = check(false);
        if (r != OK) {
            return r;
        }
        if (!app.user.verify(pin)) {
            app.userIn = false;
            return pinFail(app.user, retry);
        }
        retry[0] = app.user.left;
        app.userIn = true;
        return OK;
    }

    public int SOF_Logout() {
        app.logout();
        return OK;
    }

    public int SOF_ChanegPassWd(String oldPin, String newPin, int[] retry) {
        int r = check(false);
        if (r != OK) {
            return r;
        }
        if (!app.user.verify(oldPin)) {
            return pinFail(app.user, retry);
        }
        app.user.value = newPin;
        retry[0] = app.user.left;
        return OK;
    }

    public int SOF_UnblockPIN(String adminPin, String newPin, int[] retry) {
        int r = check(false);
        if (r != OK) {
            return r;
        }
        if (!app.admin.verify(adminPin)) {
            return pinFail(app.admin, retry);
        }
        app.user.value = newPin;
        app.user.left = app.user.max;
        retry[0] = app.user.left;
        return OK;
    }

    public int SOF_EnumContainers(List<String> out) {
        int r = check(false);
        if (r == OK) {
            out.addAll(app.containers.keySet());
        }
        return r;
    }

    public int SOF_CreateContainer(String name) {
        int r = check(true);
        if (r != OK) {
            return r;
        }
        if (app.containers.containsKey(name)) {
            return fail(ERR_CONTAINER_EXISTS);
        }
        app.containers.put(name, new SoftToken.Container(name));
        return OK;
    }

    public int SOF_DeleteContainer(String name) {
        int r = check(true);
        if (r != OK) {
            return r;
        }
        return app.containers.remove(name) == null ? fail(ERR_NOT_FOUND) : OK;
    }

    /** The container, or null with the status set. */
    private SoftToken.Container container(String name, boolean login) {
        if (check(login) != OK) {
            return null;
        }
        SoftToken.Container c = app.containers.get(name);
        if (c == null) {
            fail(ERR_NOT_FOUND);
        }
        return c;
    }

    private SoftToken.Key key(String name, int flag, boolean login) {
        SoftToken.Container c = container(name, login);
        if (c == null) {
            return null;
        }
        SoftToken.Key k = c.key(flag == 1);
        if (k == null) {
            fail(ERR_NOT_FOUND);
        }
        return k;
    }

    public int SOF_GetContainerInfo(String name, int[] type, int[] signKid, int[] exchKid, int[] hasSignCert, int[] hasExchCert) {
        SoftToken.Container c = container(name, false);
        if (c == null) {
            return lastError;
        }
        type[0] = c.type();
        signKid[0] = c.sign != null ? 1 : 0;
        exchKid[0] = c.exch != null ? 1 : 0;
        hasSignCert[0] = c.signCert != null ? 1 : 0;
        hasExchCert[0] = c.exchCert != null ? 1 : 0;
        return OK;
    }

    public int SOF_ExportUserCert(String name, int flag, byte[] out, int[] len) {
        SoftToken.Container c = container(name, false);
        if (c == null) {
            return lastError;
        }
        byte[] cert = c.cert(flag == 1);
        return cert == null ? fail(ERR_NOT_FOUND) : out(cert, out, len);
    }

    public int SOF_ExportPublicKeyBlob(String name, int flag, byte[] out, int[] len) {
        SoftToken.Key k = key(name, flag, false);
        return k == null ? lastError : out(k.blob(), out, len);
    }

    public int SOF_ImportCertificate(String name, int flag, byte[] cert, int len) {
        SoftToken.Container c = container(name, true);
        if (c == null) {
            return lastError;
        }
        if (flag == 1) {
            c.signCert = Arrays.copyOf(cert, len);
        } else {
            c.exchCert = Arrays.copyOf(cert, len);
        }
        return OK;
    }

    private static void setKey(SoftToken.Container c, int flag, SoftToken.Key k) {
        if (flag == 1) {
            c.sign = k;
        } else {
            c.exch = k;
        }
    }

    /** RSA private key blob: AlgID, BitLen, Modulus[256], PublicExponent[4], PrivateExponent[256], Prime1..Coefficient[128 each]. */
    public int SOF_ImportExtRSAKeyPair(String name, int flag, byte[] blob, int len) {
        SoftToken.Container c = container(name, true);
        if (c == null) {
            return lastError;
        }
        if (len < 1164 || c.type() == 2) {
            return fail(ERR_DATA);
        }
        try {
            BigInteger n = Soft.num(Arrays.copyOfRange(blob, 8, 264));
            BigInteger e = Soft.num(Arrays.copyOfRange(blob, 264, 268));
            BigInteger[] f = new BigInteger[6];
            f[0] = Soft.num(Arrays.copyOfRange(blob, 268, 524));
            for (int i = 1; i < 6; i++) {
                f[i] = Soft.num(Arrays.copyOfRange(blob, 524 + (i - 1) * 128, 652 + (i - 1) * 128));
            }
            if (!f[1].multiply(f[2]).equals(n)) {
                return fail(ERR_DATA);
            }
            KeyFactory kf = KeyFactory.getInstance("RSA");
            KeyPair kp = new KeyPair(kf.generatePublic(new RSAPublicKeySpec(n, e)),
                    kf.generatePrivate(new RSAPrivateCrtKeySpec(n, e, f[0], f[1], f[2], f[3], f[4], f[5])));
            setKey(c, flag, SoftToken.Key.rsa(kp));
            return OK;
        } catch (Exception ex) {
            return fail(ERR_DATA);
        }
    }

    /** SM2 exchange key pair from the private key blob (BitLen, PrivateKey[64]) or the bare 32-byte key. */
    public int SOF_ImportECCKeyPair(String name, byte[] raw, int len) {
        SoftToken.Container c = container(name, true);
        if (c == null) {
            return lastError;
        }
        if (len < 32 || c.type() == 1) {
            return fail(ERR_DATA);
        }
        int end = len >= 68 ? 68 : len;
        BigInteger d = Soft.num(Arrays.copyOfRange(raw, end - 32, end));
        if (d.signum() == 0 || d.compareTo(Soft.sm2().getN()) >= 0) {
            return fail(ERR_DATA);
        }
        c.exch = SoftToken.Key.sm2(d);
        return OK;
    }

    public int SOF_GenKeyPair(String name, int flag, int alg, int bits, byte[] pubOut, int[] len) {
        SoftToken.Container c = container(name, true);
        if (c == null) {
            return lastError;
        }
        SoftToken.Key k;
        if (alg == 0x00010000 && (bits == 1024 || bits == 2048) && c.type() != 2) {
            k = SoftToken.Key.rsa(Soft.rsaNewKey(bits));
        } else if (alg == 0x00020100 && bits == 256 && c.type() != 1) {
            k = SoftToken.Key.sm2(Soft.sm2NewKey());
        } else {
            return fail(ERR_DATA);
        }
        setKey(c, flag, k);
        return out(k.blob(), pubOut, len);
    }

    public int SOF_PublicEncrypt(String name, int flag, byte[] in, int inLen, byte[] out, int[] outLen) {
        SoftToken.Key k = key(name, flag, false);
        if (k == null) {
            return lastError;
        }
        byte[] data = Arrays.copyOf(in, inLen);
        if (k.rsa != null) {
            byte[] block = Soft.pkcs1Pad(data, k.bytes(), 2);
            return block == null ? fail(ERR_DATA) : out(Soft.rsaPublic(k.rsaPublic(), block), out, outLen);
        }
        byte[][] c = Soft.sm2Encrypt(k.q, data);
        return out(Soft.cat(new byte[32], c[0], new byte[32], c[1], c[2], Soft.le32(c[3].length), c[3]), out, outLen);
    }

    public int SOF_PrivateDecrypt(String name, int flag, byte[] in, int inLen, byte[] out, int[] outLen) {
        SoftToken.Key k = key(name, flag, true);
        if (k == null) {
            return lastError;
        }
        byte[] m;
        if (k.rsa != null) {
            m = inLen != k.bytes() ? null : Soft.pkcs1Unpad(Soft.rsaPrivate(k.rsaPrivate(), Arrays.copyOf(in, inLen)), 2);
        } else {
            int cl = inLen >= 164 ? Soft.le32(in, 160) : -1;
            m = cl < 0 || 164 + cl > inLen ? null : Soft.sm2Decrypt(k.d, Arrays.copyOfRange(in, 32, 64),
                    Arrays.copyOfRange(in, 96, 128), Arrays.copyOfRange(in, 128, 160), Arrays.copyOfRange(in, 164, 164 + cl));
        }
        return m == null ? fail(ERR_DATA) : out(m, out, outLen);
    }

    /** alg 1 SM3, 2 SHA-1, 4 SHA-256. */
    public int SOF_DigestData(int alg, byte[] in, int len, byte[] out, int[] outLen) {
        byte[] data = Arrays.copyOf(in, len);
        try {
            if (alg == 1) {
                return out(Soft.sm3(data), out, outLen);
            }
            if (alg == 2 || alg == 4) {
                return out(MessageDigest.getInstance(alg == 2 ? "SHA-1" : "SHA-256").digest(data), out, outLen);
            }
        } catch (Exception e) {
            // falls through
        }
        return fail(ERR_DATA);
    }

    public int SOF_SM3Digest(byte[] in, int len, byte[] out, int[] outLen) {
        return SOF_DigestData(1, in, len, out, outLen);
    }

    /** Signs the given digest: RSA PKCS#1 v1.5 (SHA-1 or SHA-256 DigestInfo), SM2 as r[64] || s[64]. */
    public int SOF_SignData(String name, int flag, int alg, byte[] dig, int len, byte[] sig, int[] sigLen) {
        SoftToken.Key k = key(name, flag, true);
        if (k == null) {
            return lastError;
        }
        byte[] h = Arrays.copyOf(dig, len);
        if (k.rsa != null) {
            byte[] info = alg == 2 && len == 20 ? SHA1_INFO : alg == 4 && len == 32 ? SHA256_INFO : null;
            byte[] block = info == null ? null : Soft.pkcs1Pad(Soft.cat(info, h), k.bytes(), 1);
            return block == null ? fail(ERR_DATA) : out(Soft.rsaPrivate(k.rsaPrivate(), block), sig, sigLen);
        }
        if (alg != 1 || len != 32) {
            return fail(ERR_DATA);
        }
        BigInteger[] rs = Soft.sm2Sign(k.d, h);
        return out(Soft.cat(Soft.fixed(rs[0], 64), Soft.fixed(rs[1], 64)), sig, sigLen);
    }

    private static int sym(boolean encrypt, int alg, byte[] key, int keyLen, int pad, byte[] iv, int ivLen, byte[] in, int inLen, byte[] out, int[] outLen) {
        int a = alg & 0x7FFFFFF0, mode = alg & 0xF;
        String name = a == 0x210 ? "DES" : a == 0x240 ? "DESede" : a == 0x120 ? "AES" : a == 0x400 ? "SM4" : null;
        if (name == null || (name.equals("SM4") ? alg < 0 : alg > 0) || mode < 1 || mode > 2) {
            return fail(ERR_DATA);
        }
        byte[] r = Soft.sym(name, encrypt, Arrays.copyOf(key, keyLen), mode == 2, iv == null ? null : Arrays.copyOf(iv, ivLen),
                pad == 1, Arrays.copyOf(in, inLen));
        return r == null ? fail(ERR_DATA) : out(r, out, outLen);
    }

    public int SOF_EncryptData(int alg, byte[] key, int keyLen, int pad, byte[] iv, int ivLen, byte[] in, int inLen, byte[] out, int[] outLen) {
        int r = check(false);
        return r != OK ? r : sym(true, alg, key, keyLen, pad, iv, ivLen, in, inLen, out, outLen);
    }

    public int SOF_DecryptData(int alg, byte[] key, int keyLen, int pad, byte[] iv, int ivLen, byte[] in, int inLen, byte[] out, int[] outLen) {
        int r = check(false);
        return r != OK ? r : sym(false, alg, key, keyLen, pad, iv, ivLen, in, inLen, out, outLen);
    }

    /** Rights: 0x10 user only, 0xFF everyone. */
    private int file(String name, boolean write) {
        int r = check(false);
        if (r != OK) {
            return r;
        }
        if (!app.files.containsKey(name)) {
            return fail(ERR_NO_FILE);
        }
        long right = app.rights.get(name)[write ? 1 : 0];
        return right != 0xFF && !app.userIn ? fail(ERR_SECURITY) : OK;
    }

    public int SOF_GetFileInfo(String name, int[] size, int[] readRight, int[] writeRight) {
        int r = check(false);
        if (r != OK) {
            return r;
        }
        if (!app.files.containsKey(name)) {
            return fail(ERR_NO_FILE);
        }
        size[0] = app.files.get(name).length;
        readRight[0] = (int) app.rights.get(name)[0];
        writeRight[0] = (int) app.rights.get(name)[1];
        return OK;
    }

    public int SOF_ReadFile(String name, int off, int len, byte[] out) {
        int r = file(name, false);
        if (r != OK) {
            return r;
        }
        byte[] f = app.files.get(name);
        if (off < 0 || len < 0 || off + len > f.length || out.length < len) {
            return fail(ERR_DATA);
        }
        System.arraycopy(f, off, out, 0, len);
        return OK;
    }

    public int SOF_CreaterFile(String name, int size, int readRight, int writeRight) {
        int r = check(true);
        if (r != OK) {
            return r;
        }
        if (app.files.containsKey(name)) {
            return fail(ERR_EXISTS);
        }
        if (size < 0) {
            return fail(ERR_DATA);
        }
        app.files.put(name, new byte[size]);
        app.rights.put(name, new long[]{readRight, writeRight});
        return OK;
    }

    public int SOF_WriteFile(String name, int off, byte[] data, int len) {
        int r = file(name, true);
        if (r != OK) {
            return r;
        }
        byte[] f = app.files.get(name);
        if (off < 0 || len < 0 || off + len > f.length || data.length < len) {
            return fail(ERR_DATA);
        }
        System.arraycopy(data, 0, f, off, len);
        return OK;
    }

    public int SOF_DeleteFile(String name) {
        int r = check(true);
        if (r != OK) {
            return r;
        }
        if (app.files.remove(name) == null) {
            return fail(ERR_NO_FILE);
        }
        app.rights.remove(name);
        return OK;
    }

    public int SOF_EnumFiles(List<String> out) {
        int r = check(false);
        if (r == OK) {
            out.addAll(app.files.keySet());
        }
        return r;
    }
}
