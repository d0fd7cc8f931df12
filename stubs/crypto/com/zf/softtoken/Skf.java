// Stand-in helper shared by the ZF SIM-key SDK stand-ins com.zf.smart.SmartCTCAPI and com.zf.nzsmart.SmartCTCAPI:
// the GM/T 0016 (SKF) calls those SDKs expose, on one in-memory SIM key per SDK (SoftToken), with the SKF result
// codes (0 success, 0x0A0000xx errors) and handles for device, application, container, session key and hash.
package com.zf.softtoken;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org2.bouncycastle.crypto.BufferedBlockCipher;
import org2.bouncycastle.math.ec.ECPoint;

public class Skf {
    public static final long SAR_OK = 0;
    public static final long SAR_FAIL = 0x0A000001L;
    public static final long SAR_NOTSUPPORTYETERR = 0x0A000003L;
    public static final long SAR_INVALIDHANDLEERR = 0x0A000005L;
    public static final long SAR_INVALIDPARAMERR = 0x0A000006L;
    public static final long SAR_KEYNOTFOUNTERR = 0x0A00001BL;
    public static final long SAR_CERTNOTFOUNTERR = 0x0A00001CL;
    public static final long SAR_BUFFER_TOO_SMALL = 0x0A000020L;
    public static final long SAR_PIN_INCORRECT = 0x0A000024L;
    public static final long SAR_PIN_LOCKED = 0x0A000025L;
    public static final long SAR_APPLICATION_EXISTS = 0x0A00002CL;
    public static final long SAR_USER_NOT_LOGGED_IN = 0x0A00002DL;
    public static final long SAR_APPLICATION_NOT_EXISTS = 0x0A00002EL;
    public static final long SAR_FILE_ALREADY_EXIST = 0x0A00002FL;
    public static final long SAR_FILE_NOT_EXIST = 0x0A000031L;

    private static final Map<Long, Object> HANDLES = new HashMap<Long, Object>();
    private static long next = 0x1000;

    private final SoftToken token;

    protected Skf(String sdk) {
        token = SoftToken.of(sdk);
    }

    // ---------------------------------------------------------------- blobs (declared again in each SDK class)

    public static class VERSION {
        public byte major = 1, minor = 0;
    }

    public static class DEVICEINFO {
        public byte[] SerialNumber = new byte[32];
        public byte[] Label = new byte[32];
        public VERSION FirmwareVersion = new VERSION(), HWVersion = new VERSION();
        public long DevAuthAlgId;
    }

    public static class BLOCKCIPHERPARAM {
        public byte[] IV = new byte[32];
        public long IVLen;
        public long PaddingType;
    }

    public static class ECCPUBLICKEYBLOB {
        public long BitLen;
        public byte[] XCoordinate = new byte[64], YCoordinate = new byte[64];
    }

    public static class ECCPRIVATEKEYBLOB {
        public long BitLen;
        public byte[] PrivateKey = new byte[64];
    }

    public static class ECCCIPHERBLOB {
        public byte[] XCoordinate = new byte[64], YCoordinate = new byte[64], HASH = new byte[32], Cipher = new byte[0];
        public long CipherLen;
    }

    public static class ECCSIGNATUREBLOB {
        public byte[] r = new byte[64], s = new byte[64];
    }

    public static class ENVELOPEDKEYBLOB {
        public long Version, ulSymmAlgID, ulBits;
        public byte[] cbEncryptedPriKey;
        public ECCPUBLICKEYBLOB PubKey;
        public ECCCIPHERBLOB ECCCipherBlob;
    }

    public static class FILEATTRIBUTE {
        public long FileSize, ReadRights, WriteRights;
    }

    public static class RSAPUBLICKEYBLOB {
        public long AlgID, BitLen;
        public byte[] Modulus = new byte[256], PublicExponent = new byte[4];
    }

    // ---------------------------------------------------------------- handles

    private static class AppH {
        final SoftToken.App app;

        AppH(SoftToken.App app) {
            this.app = app;
        }
    }

    private static class ContH {
        final SoftToken.App app;
        final SoftToken.Container c;

        ContH(SoftToken.App app, SoftToken.Container c) {
            this.app = app;
            this.c = c;
        }
    }

    private static class KeyH {
        String alg;
        boolean cbc;
        byte[] key;
        BufferedBlockCipher cipher;
        boolean pad;
    }

    private static class HashH {
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
    }

    private static synchronized long open(Object o, long[] h) {
        long id = next++;
        HANDLES.put(id, o);
        h[0] = id;
        return SAR_OK;
    }

    private static synchronized <T> T get(long h, Class<T> type) {
        Object o = HANDLES.get(h);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    private static synchronized long close(long h) {
        return HANDLES.remove(h) == null ? SAR_INVALIDHANDLEERR : SAR_OK;
    }

    private static String str(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n);
    }

    /** Fills out (or only the length when out is null); SAR_BUFFER_TOO_SMALL if out is too short. */
    private static long out(byte[] data, byte[] out, long[] len) {
        len[0] = data.length;
        if (out == null) {
            return SAR_OK;
        }
        return Soft.put(data, out) < 0 ? SAR_BUFFER_TOO_SMALL : SAR_OK;
    }

    private static byte[] names(java.util.Set<String> names) {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (String n : names) {
            b.write(n.getBytes(), 0, n.getBytes().length);
            b.write(0);
        }
        b.write(0);
        if (names.isEmpty()) {
            b.write(0);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- device

    /** The one SIM key answers whatever address the Bluetooth scan reported for it. */
    public long SKF_ConnectDev(byte[] name, long[] hDev) {
        return open(token, hDev);
    }

    public long SKF_DisConnectDev(long hDev) {
        for (SoftToken.App a : token.apps.values()) {
            a.logout();
        }
        token.authenticated = false;
        return close(hDev);
    }

    public long SKF_GetDevInfo(long hDev, DEVICEINFO info) {
        if (get(hDev, SoftToken.class) == null) {
            return SAR_INVALIDHANDLEERR;
        }
        info.SerialNumber = Arrays.copyOf(token.serial.getBytes(), 32);
        info.Label = Arrays.copyOf(token.label, 32);
        // In this stub the firmware and hardware versions are always 1.0 and the device
        // authentication algorithm is always 0x401 (SM4-ECB), whatever the SIM key holds. A real
        // SIM key reports its own values here. Only the serial number and label come from the
        // in-memory token, each cut or zero-padded to 32 bytes.
        info.FirmwareVersion = new VERSION();
        info.HWVersion = new VERSION();
        info.DevAuthAlgId = 0x401;
        return SAR_OK;
    }

    /** Random bytes; the device keeps them as the challenge of the next device authentication. */
    public long SKF_GenRandom(long h, byte[] out, int len) {
        if (!HANDLES.containsKey(h)) {
            return SAR_INVALIDHANDLEERR;
        }
        if (len < 0 || len > out.length) {
            return SAR_INVALIDPARAMERR;
        }
        byte[] r = Soft.random(len);
        System.arraycopy(r, 0, out, 0, len);
        token.challenge = r;
        return SAR_OK;
    }

    /** Checks SM4-ECB(device auth key, challenge padded with zeros to 16 bytes). */
    public long SKF_DevAuth(long hDev, byte[] auth, long len) {
        if (get(hDev, SoftToken.class) == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] ch = token.challenge;
        token.challenge = null;
        byte[] want = ch == null ? null : Soft.sym("SM4", true, token.authKey, false, null, false, Arrays.copyOf(ch, 16));
        token.authenticated = want != null && len == 16 && Arrays.equals(want, Arrays.copyOf(auth, 16));
        return token.authenticated ? SAR_OK : SAR_FAIL;
    }

    // ---------------------------------------------------------------- applications

    public long SKF_CreateApplication(long hDev, byte[] name, byte[] adminPin, int adminRetry, byte[] userPin, int userRetry,
                                      int createRights, long[] hApp) {
        if (get(hDev, SoftToken.class) == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!token.authenticated) {
            return SAR_FAIL;
        }
        SoftToken.App a = token.createApp(str(name), str(adminPin), adminRetry, str(userPin), userRetry);
        return a == null ? SAR_APPLICATION_EXISTS : open(new AppH(a), hApp);
    }

    public long SKF_DeleteApplication(long hDev, byte[] name) {
        if (get(hDev, SoftToken.class) == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!token.authenticated) {
            return SAR_FAIL;
        }
        return token.apps.remove(str(name)) == null ? SAR_APPLICATION_NOT_EXISTS : SAR_OK;
    }

    public long SKF_OpenApplication(long hDev, byte[] name, long[] hApp) {
        if (get(hDev, SoftToken.class) == null) {
            return SAR_INVALIDHANDLEERR;
        }
        SoftToken.App a = token.apps.get(str(name));
        return a == null ? SAR_APPLICATION_NOT_EXISTS : open(new AppH(a), hApp);
    }

    public long SKF_CloseApplication(long hApp) {
        return close(hApp);
    }

    private SoftToken.App app(long hApp) {
        AppH a = get(hApp, AppH.class);
        return a == null || token.apps.get(a.app.name) != a.app ? null : a.app;
    }

    private long pinResult(SoftToken.Pin pin, long[] retry) {
        retry[0] = pin.left;
        return pin.locked() ? SAR_PIN_LOCKED : SAR_PIN_INCORRECT;
    }

    /** type 0 admin, 1 user. */
    public long SKF_VerifyPIN(long hApp, long type, byte[] pin, long[] retry) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        SoftToken.Pin p = type == 0 ? a.admin : a.user;
        if (!p.verify(str(pin))) {
            return pinResult(p, retry);
        }
        retry[0] = p.left;
        if (type == 0) {
            a.adminIn = true;
        } else {
            a.userIn = true;
        }
        return SAR_OK;
    }

    public long SKF_ChangePIN(long hApp, long type, byte[] oldPin, byte[] newPin, long[] retry) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        SoftToken.Pin p = type == 0 ? a.admin : a.user;
        if (!p.verify(str(oldPin))) {
            return pinResult(p, retry);
        }
        p.value = str(newPin);
        retry[0] = p.left;
        return SAR_OK;
    }

    public long SKF_UnblockPIN(long hApp, byte[] adminPin, byte[] newUserPin, long[] retry) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!a.admin.verify(str(adminPin))) {
            return pinResult(a.admin, retry);
        }
        a.user.value = str(newUserPin);
        a.user.left = a.user.max;
        retry[0] = a.user.left;
        return SAR_OK;
    }

    public long SKF_ClearSecureState(long hApp) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        a.logout();
        return SAR_OK;
    }

    // ---------------------------------------------------------------- files

    public long SKF_CreateFile(long hApp, byte[] name, long size, long readRights, long writeRights) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!a.userIn && !a.adminIn) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        if (a.files.containsKey(str(name))) {
            return SAR_FILE_ALREADY_EXIST;
        }
        if (size < 0 || size > 0x10000) {
            return SAR_INVALIDPARAMERR;
        }
        a.files.put(str(name), new byte[(int) size]);
        a.rights.put(str(name), new long[]{readRights, writeRights});
        return SAR_OK;
    }

    public long SKF_DeleteFile(long hApp, byte[] name) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!a.files.containsKey(str(name))) {
            return SAR_FILE_NOT_EXIST;
        }
        if (!a.userIn && !a.adminIn) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        a.files.remove(str(name));
        a.rights.remove(str(name));
        return SAR_OK;
    }

    /** 0 when the file exists and its right (0x10 user, 0xFF anyone) is met. */
    private long fileAccess(SoftToken.App a, String name, boolean write) {
        if (!a.files.containsKey(name)) {
            return SAR_FILE_NOT_EXIST;
        }
        long right = a.rights.get(name)[write ? 1 : 0];
        return right != 0xFF && !a.userIn ? SAR_USER_NOT_LOGGED_IN : SAR_OK;
    }

    public long SKF_WriteFile(long hApp, byte[] name, long offset, byte[] data, int len) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        long r = fileAccess(a, str(name), true);
        if (r != SAR_OK) {
            return r;
        }
        byte[] f = a.files.get(str(name));
        if (offset < 0 || len < 0 || offset + len > f.length || len > data.length) {
            return SAR_INVALIDPARAMERR;
        }
        System.arraycopy(data, 0, f, (int) offset, len);
        return SAR_OK;
    }

    public long SKF_ReadFile(long hApp, byte[] name, int offset, long len, byte[] out, long[] outLen) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        long r = fileAccess(a, str(name), false);
        if (r != SAR_OK) {
            return r;
        }
        byte[] f = a.files.get(str(name));
        if (offset < 0 || offset > f.length || len < 0) {
            return SAR_INVALIDPARAMERR;
        }
        return out(Arrays.copyOfRange(f, offset, (int) Math.min(f.length, offset + len)), out, outLen);
    }

    public long SKF_GetFileInfo(long hApp, byte[] name, FILEATTRIBUTE info) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] f = a.files.get(str(name));
        if (f == null) {
            return SAR_FILE_NOT_EXIST;
        }
        info.FileSize = f.length;
        info.ReadRights = a.rights.get(str(name))[0];
        info.WriteRights = a.rights.get(str(name))[1];
        return SAR_OK;
    }

    public long SKF_EnumFiles(long hApp, byte[] out, long[] len) {
        SoftToken.App a = app(hApp);
        return a == null ? SAR_INVALIDHANDLEERR : out(names(a.files.keySet()), out, len);
    }

    // ---------------------------------------------------------------- containers

    public long SKF_EnumContainer(long hApp, byte[] out, long[] len) {
        SoftToken.App a = app(hApp);
        return a == null ? SAR_INVALIDHANDLEERR : out(names(a.containers.keySet()), out, len);
    }

    public long SKF_CreateContainer(long hApp, byte[] name, long[] hCont) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!a.userIn) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        if (a.containers.containsKey(str(name))) {
            return SAR_FILE_ALREADY_EXIST;
        }
        SoftToken.Container c = new SoftToken.Container(str(name));
        a.containers.put(c.name, c);
        return open(new ContH(a, c), hCont);
    }

    public long SKF_DeleteContainer(long hApp, byte[] name) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!a.userIn) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        return a.containers.remove(str(name)) == null ? SAR_FAIL : SAR_OK;
    }

    public long SKF_OpenContainer(long hApp, byte[] name, long[] hCont) {
        SoftToken.App a = app(hApp);
        if (a == null) {
            return SAR_INVALIDHANDLEERR;
        }
        SoftToken.Container c = a.containers.get(str(name));
        return c == null ? SAR_FAIL : open(new ContH(a, c), hCont);
    }

    public long SKF_CloseContainer(long hCont) {
        return close(hCont);
    }

    /** The open container, or null if the handle is stale or the container was deleted. */
    private ContH cont(long hCont) {
        ContH h = get(hCont, ContH.class);
        return h == null || h.app.containers.get(h.c.name) != h.c ? null : h;
    }

    public long SKF_GetContainerType(long hCont, long[] type) {
        ContH h = cont(hCont);
        if (h == null) {
            return SAR_INVALIDHANDLEERR;
        }
        type[0] = h.c.type();
        return SAR_OK;
    }

    public long SKF_ImportCertificate(long hCont, boolean sign, byte[] cert, int len) {
        ContH h = cont(hCont);
        if (h == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!h.app.userIn) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        if (sign) {
            h.c.signCert = Arrays.copyOf(cert, len);
        } else {
            h.c.exchCert = Arrays.copyOf(cert, len);
        }
        return SAR_OK;
    }

    public long SKF_ExportCertificate(long hCont, boolean sign, byte[] out, long[] len) {
        ContH h = cont(hCont);
        if (h == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] cert = h.c.cert(sign);
        return cert == null ? SAR_CERTNOTFOUNTERR : out(cert, out, len);
    }

    public long SKF_ExportPublicKey(long hCont, boolean sign, byte[] out, long[] len) {
        ContH h = cont(hCont);
        if (h == null) {
            return SAR_INVALIDHANDLEERR;
        }
        SoftToken.Key k = h.c.key(sign);
        return k == null ? SAR_KEYNOTFOUNTERR : out(k.blob(), out, len);
    }

    /** The key of an open container for a private-key operation, or null (result in r[0]). */
    private SoftToken.Key privateKey(long hCont, boolean sign, long[] r) {
        ContH h = cont(hCont);
        r[0] = h == null ? SAR_INVALIDHANDLEERR : !h.app.userIn ? SAR_USER_NOT_LOGGED_IN
                : h.c.key(sign) == null ? SAR_KEYNOTFOUNTERR : SAR_OK;
        return r[0] == SAR_OK ? h.c.key(sign) : null;
    }

    public long SKF_GenRSAKeyPair(long hCont, long bits, RSAPUBLICKEYBLOB pub) {
        ContH h = cont(hCont);
        if (h == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!h.app.userIn) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        if ((bits != 1024 && bits != 2048) || h.c.type() == 2) {
            return SAR_INVALIDPARAMERR;
        }
        h.c.sign = SoftToken.Key.rsa(Soft.rsaNewKey((int) bits));
        RSAPublicKey p = h.c.sign.rsaPublic();
        pub.AlgID = 0x00010000;
        pub.BitLen = bits;
        pub.Modulus = Soft.fixed(p.getModulus(), 256);
        pub.PublicExponent = Soft.fixed(p.getPublicExponent(), 4);
        return SAR_OK;
    }

    public long SKF_GenECCKeyPair(long hCont, long alg, ECCPUBLICKEYBLOB pub) {
        ContH h = cont(hCont);
        if (h == null) {
            return SAR_INVALIDHANDLEERR;
        }
        if (!h.app.userIn) {
            return SAR_USER_NOT_LOGGED_IN;
        }
        if (alg != 0x00020100 || h.c.type() == 1) {
            return SAR_INVALIDPARAMERR;
        }
        h.c.sign = SoftToken.Key.sm2(Soft.sm2NewKey());
        pub.BitLen = 256;
        pub.XCoordinate = Soft.fixed(h.c.sign.q.getX().toBigInteger(), 64);
        pub.YCoordinate = Soft.fixed(h.c.sign.q.getY().toBigInteger(), 64);
        return SAR_OK;
    }

    /** Session key handed over encrypted (PKCS#1 v1.5) to the sign key; the RSAPrivateKey DER encrypted with it. */
    public long SKF_ImportRSAKeyPair(long hCont, long symAlg, byte[] wrappedKey, long wrappedLen, byte[] encrypted, long encLen) {
        long[] r = new long[1];
        SoftToken.Key signKey = privateKey(hCont, true, r);
        if (signKey == null) {
            return r[0];
        }
        if (signKey.rsa == null) {
            return SAR_INVALIDPARAMERR;
        }
        byte[] sk = Soft.pkcs1Unpad(Soft.rsaPrivate(signKey.rsaPrivate(), Arrays.copyOf(wrappedKey, (int) wrappedLen)), 2);
        byte[] der = sk == null ? null : symRun(symAlg, sk, true, Arrays.copyOf(encrypted, (int) encLen));
        try {
            RSAPrivateKeyStructure k = new RSAPrivateKeyStructure(ASN1Sequence.getInstance(der));
            KeyFactory kf = KeyFactory.getInstance("RSA");
            KeyPair kp = new KeyPair(kf.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent())),
                    kf.generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
                            k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient())));
            cont(hCont).c.exch = SoftToken.Key.rsa(kp);
            return SAR_OK;
        } catch (Exception e) {
            return SAR_INVALIDPARAMERR;
        }
    }

    /** Session key SM2-encrypted to the sign key; private key (first 64 bytes decrypted) must match PubKey. */
    public long SKF_ImportECCKeyPair(long hCont, ENVELOPEDKEYBLOB env) {
        long[] r = new long[1];
        SoftToken.Key signKey = privateKey(hCont, true, r);
        if (signKey == null) {
            return r[0];
        }
        if (signKey.q == null || env == null || env.ECCCipherBlob == null || env.PubKey == null || env.cbEncryptedPriKey == null) {
            return SAR_INVALIDPARAMERR;
        }
        byte[] sk = eccDecrypt(signKey, env.ECCCipherBlob);
        byte[] raw = sk == null ? null : symRun(env.ulSymmAlgID, sk, false, env.cbEncryptedPriKey);
        if (raw == null || raw.length < 32) {
            return SAR_INVALIDPARAMERR;
        }
        int end = Math.min(raw.length, 64);
        SoftToken.Key k = SoftToken.Key.sm2(Soft.num(Arrays.copyOfRange(raw, end - 32, end)));
        if (!k.q.equals(Soft.point(env.PubKey.XCoordinate, env.PubKey.YCoordinate))) {
            return SAR_INVALIDPARAMERR;
        }
        cont(hCont).c.exch = k;
        return SAR_OK;
    }

    /** One-shot SM4/3DES ECB decryption for key import (padded or not). */
    private static byte[] symRun(long alg, byte[] key, boolean pad, byte[] data) {
        String name = alg == 1 ? "DESede" : alg == 0x401 ? "SM4" : null;
        if (name == null) {
            return null;
        }
        byte[] r = Soft.sym(name, false, key, false, null, pad, data);
        return r != null || !pad ? r : Soft.sym(name, false, key, false, null, false, data);
    }

    // ---------------------------------------------------------------- signing, digests

    public long SKF_RSASignData(long hCont, byte[] data, int len, byte[] sig, long[] sigLen) {
        long[] r = new long[1];
        SoftToken.Key k = privateKey(hCont, true, r);
        if (k == null) {
            return r[0];
        }
        byte[] block = k.rsa == null ? null : Soft.pkcs1Pad(Arrays.copyOf(data, len), k.bytes(), 1);
        return block == null ? SAR_INVALIDPARAMERR : out(Soft.rsaPrivate(k.rsaPrivate(), block), sig, sigLen);
    }

    public long SKF_ECCSignData(long hCont, byte[] digest, long len, ECCSIGNATUREBLOB sig) {
        long[] r = new long[1];
        SoftToken.Key k = privateKey(hCont, true, r);
        if (k == null) {
            return r[0];
        }
        if (k.d == null || len != 32) {
            return SAR_INVALIDPARAMERR;
        }
        BigInteger[] rs = Soft.sm2Sign(k.d, Arrays.copyOf(digest, 32));
        sig.r = Soft.fixed(rs[0], 64);
        sig.s = Soft.fixed(rs[1], 64);
        return SAR_OK;
    }

    /** SM3 only; with a public key the hash starts with Z of that key and the ID. */
    public long SKF_DigestInit(long hDev, long alg, ECCPUBLICKEYBLOB pub, byte[] id, int idLen, long[] hHash) {
        if (!HANDLES.containsKey(hDev)) {
            return SAR_INVALIDHANDLEERR;
        }
        if (alg != 1) {
            return SAR_NOTSUPPORTYETERR;
        }
        HashH h = new HashH();
        if (pub != null && pub.BitLen != 0) {
            try {
                byte[] z = Soft.sm2Z(Soft.point(pub.XCoordinate, pub.YCoordinate), Arrays.copyOf(id, idLen));
                h.data.write(z, 0, z.length);
            } catch (RuntimeException e) {
                return SAR_INVALIDPARAMERR;
            }
        }
        return open(h, hHash);
    }

    public long SKF_DigestUpdate(long hHash, byte[] data, long len) {
        HashH h = get(hHash, HashH.class);
        if (h == null) {
            return SAR_INVALIDHANDLEERR;
        }
        h.data.write(data, 0, (int) len);
        return SAR_OK;
    }

    public long SKF_DigestFinal(long hHash, byte[] out, long[] len) {
        HashH h = get(hHash, HashH.class);
        if (h == null) {
            return SAR_INVALIDHANDLEERR;
        }
        long r = out(Soft.sm3(h.data.toByteArray()), out, len);
        if (out != null && r == SAR_OK) {
            close(hHash);
        }
        return r;
    }

    // ---------------------------------------------------------------- asymmetric encryption

    private static ECPoint point(ECCPUBLICKEYBLOB pub) {
        return Soft.point(pub.XCoordinate, pub.YCoordinate);
    }

    public long SKF_ExtECCEncrypt(long hDev, ECCPUBLICKEYBLOB pub, byte[] in, int len, ECCCIPHERBLOB out) {
        if (!HANDLES.containsKey(hDev)) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[][] c;
        try {
            c = Soft.sm2Encrypt(point(pub), Arrays.copyOf(in, len));
        } catch (RuntimeException e) {
            return SAR_INVALIDPARAMERR;
        }
        out.XCoordinate = Soft.cat(new byte[32], c[0]);
        out.YCoordinate = Soft.cat(new byte[32], c[1]);
        out.HASH = c[2];
        out.Cipher = c[3];
        out.CipherLen = c[3].length;
        return SAR_OK;
    }

    private static byte[] eccDecrypt(SoftToken.Key k, ECCCIPHERBLOB c) {
        byte[] cipher = Arrays.copyOf(c.Cipher, (int) Math.min(c.CipherLen, c.Cipher.length));
        return Soft.sm2Decrypt(k.d, c.XCoordinate, c.YCoordinate, c.HASH, cipher);
    }

    /** keySpec 2 the sign key, otherwise the exchange key. */
    public long SKF_PrvKeyDecrypt(long hCont, int keySpec, ECCCIPHERBLOB in, byte[] out, long[] outLen) {
        long[] r = new long[1];
        SoftToken.Key k = privateKey(hCont, keySpec == 2, r);
        if (k == null) {
            return r[0];
        }
        byte[] m = k.d == null ? null : eccDecrypt(k, in);
        return m == null ? SAR_INVALIDPARAMERR : out(m, out, outLen);
    }

    /** Raw RSA public-key operation (the caller pads). */
    public long SKF_ExtRSAPubKeyOperation(long hDev, RSAPUBLICKEYBLOB pub, byte[] in, int len, byte[] out, long[] outLen) {
        if (!HANDLES.containsKey(hDev)) {
            return SAR_INVALIDHANDLEERR;
        }
        int k = (int) (pub.BitLen + 7) / 8;
        if (out == null) {
            outLen[0] = k;
            return SAR_OK;
        }
        try {
            RSAPublicKey p = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(Soft.num(pub.Modulus), Soft.num(pub.PublicExponent)));
            byte[] c = len != k ? null : Soft.rsaPublic(p, Arrays.copyOf(in, len));
            return c == null ? SAR_INVALIDPARAMERR : out(c, out, outLen);
        } catch (Exception e) {
            return SAR_INVALIDPARAMERR;
        }
    }

    /** Raw RSA private-key operation (the caller removes the padding); keySpec 2 the sign key, else exchange. */
    public long SKF_RSADecrypt(long hCont, int keySpec, byte[] in, long len, byte[] out, long[] outLen) {
        long[] r = new long[1];
        SoftToken.Key k = privateKey(hCont, keySpec == 2, r);
        if (k == null) {
            return r[0];
        }
        if (k.rsa == null || len != k.bytes()) {
            return SAR_INVALIDPARAMERR;
        }
        if (out == null) {
            outLen[0] = k.bytes();
            return SAR_OK;
        }
        byte[] m = Soft.rsaPrivate(k.rsaPrivate(), Arrays.copyOf(in, (int) len));
        return m == null ? SAR_INVALIDPARAMERR : out(m, out, outLen);
    }

    // ---------------------------------------------------------------- session keys

    /** alg 1 3DES-ECB, 0x401 SM4-ECB, 0x402 SM4-CBC; SSF33 and SM1 are not available. */
    public long SKF_SetSymmKey(long h, byte[] key, long alg, long[] hKey) {
        if (!HANDLES.containsKey(h)) {
            return SAR_INVALIDHANDLEERR;
        }
        KeyH k = new KeyH();
        k.alg = alg == 1 ? "DESede" : alg == 0x401 || alg == 0x402 ? "SM4" : null;
        if (k.alg == null) {
            return SAR_NOTSUPPORTYETERR;
        }
        k.cbc = alg == 0x402;
        k.key = Arrays.copyOf(key, 16);
        return open(k, hKey);
    }

    private long init(long hKey, BLOCKCIPHERPARAM p, boolean encrypt) {
        KeyH k = get(hKey, KeyH.class);
        if (k == null) {
            return SAR_INVALIDHANDLEERR;
        }
        k.pad = p.PaddingType == 1;
        k.cipher = Soft.cipher(k.alg, encrypt, k.key, k.cbc, Arrays.copyOf(p.IV, (int) p.IVLen), k.pad);
        return k.cipher == null ? SAR_INVALIDPARAMERR : SAR_OK;
    }

    public long SKF_EncryptInit(long hKey, BLOCKCIPHERPARAM p) {
        return init(hKey, p, true);
    }

    public long SKF_DecryptInit(long hKey, BLOCKCIPHERPARAM p) {
        return init(hKey, p, false);
    }

    private long step(long hKey, byte[] in, long len, boolean last, byte[] out, long[] outLen) {
        KeyH k = get(hKey, KeyH.class);
        if (k == null || k.cipher == null) {
            return SAR_INVALIDHANDLEERR;
        }
        byte[] r = Soft.run(k.cipher, in == null ? new byte[0] : Arrays.copyOf(in, (int) len), last);
        if (last) {
            k.cipher = null;
        }
        return r == null ? SAR_INVALIDPARAMERR : out(r, out, outLen);
    }

    public long SKF_Encrypt(long hKey, byte[] in, int len, byte[] out, long[] outLen) {
        return step(hKey, in, len, true, out, outLen);
    }

    public long SKF_EncryptUpdate(long hKey, byte[] in, long len, byte[] out, long[] outLen) {
        return step(hKey, in, len, false, out, outLen);
    }

    public long SKF_DecryptUpdate(long hKey, byte[] in, long len, byte[] out, long[] outLen) {
        return step(hKey, in, len, false, out, outLen);
    }

    public long SKF_EncryptFinal(long hKey, byte[] out, long[] outLen) {
        return step(hKey, null, 0, true, out, outLen);
    }

    public long SKF_DecryptFinal(long hKey, byte[] out, long[] outLen) {
        return step(hKey, null, 0, true, out, outLen);
    }
}
