// Stand-in for the IIE securecore SDK local device (iie.dcs.securecore.cls.LocalDevice): the one in-memory device
// (com.zf.softtoken.SoftToken "securecore"), issued with one application whose user PIN is 123456 and admin PIN
// 12345678 (10 tries each); implements ILocalDevice, ILocalContainer and ISessionKey on it.
package iie.dcs.securecore.cls;

import com.zf.softtoken.Soft;
import com.zf.softtoken.SoftToken;

import java.math.BigInteger;
import java.util.Arrays;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import org2.bouncycastle.crypto.BufferedBlockCipher;

public class LocalDevice implements ILocalDevice {
    private static LocalDevice device;
    private final SoftToken token = SoftToken.of("securecore");
    private final SoftToken.App app;

    private LocalDevice() {
        SoftToken.App a = token.apps.get("securecore");
        app = a != null ? a : token.createApp("securecore", "12345678", 10, "123456", 10);
    }

    public static synchronized ILocalDevice getLocalDevice() {
        if (device == null) {
            device = new LocalDevice();
        }
        return device;
    }

    public String getSerialNumber() {
        return token.serial;
    }

    static byte[] positive(byte[] b) {
        return Soft.num(b).toByteArray();
    }

    static void fill(byte[][] c, ECCCipherBlob out) {
        out.setXCoordinate(positive(c[0]));
        out.setYCoordinate(positive(c[1]));
        out.setHASH(c[2]);
        out.setCipher(c[3]);
    }

    public ResultCode SKF_ExtECCEncrypt(ECCPublicKeyBlob pub, byte[] data, ECCCipherBlob cipher) {
        try {
            fill(Soft.sm2Encrypt(Soft.point(pub.getXCoordinate(), pub.getYCoordinate()), data), cipher);
            return ResultCode.SAR_OK;
        } catch (RuntimeException e) {
            return ResultCode.SAR_INVALIDPARAMERR;
        }
    }

    private ResultCode verify(SoftToken.Pin pin, String value, int[] retry) {
        boolean ok = pin.verify(value);
        if (retry != null) {
            retry[0] = pin.left;
        }
        return ok ? ResultCode.SAR_OK : pin.locked() ? ResultCode.SAR_PIN_LOCKED : ResultCode.SAR_PIN_INCORRECT;
    }

    public ResultCode SKF_VerifyPIN(String pin, int[] retry) {
        ResultCode r = verify(app.user, pin, retry);
        app.userIn = r == ResultCode.SAR_OK;
        return r;
    }

    public ResultCode SKF_ChangePIN(String oldPin, String newPin, int[] retry) {
        ResultCode r = verify(app.user, oldPin, retry);
        if (r == ResultCode.SAR_OK) {
            app.user.value = newPin;
        }
        return r;
    }

    public ResultCode SKF_UnblockPIN(String adminPin, String newPin, int[] retry) {
        ResultCode r = verify(app.admin, adminPin, retry);
        if (r == ResultCode.SAR_OK) {
            app.user.value = newPin;
            app.user.left = app.user.max;
        }
        return r;
    }

    public void SKF_ClearSecureState() {
        app.logout();
    }

    public byte[] SKF_GenRandom(int len) {
        return Soft.random(len);
    }

    public String[] SKF_EnumContainer() {
        return app.containers.keySet().toArray(new String[0]);
    }

    public ILocalContainer SKF_CreateContainer(String name) throws SecureCoreException {
        if (!app.userIn) {
            throw new SecureCoreException(ResultCode.SAR_USER_NOT_LOGGED_IN);
        }
        if (app.containers.containsKey(name)) {
            throw new SecureCoreException(ResultCode.SAR_FILE_ALREADY_EXIST);
        }
        SoftToken.Container c = new SoftToken.Container(name);
        app.containers.put(name, c);
        return new Container(c);
    }

    public ILocalContainer SKF_OpenContainer(String name) throws SecureCoreException {
        SoftToken.Container c = app.containers.get(name);
        if (c == null) {
            throw new SecureCoreException(ResultCode.SAR_FILE_NOT_EXIST);
        }
        return new Container(c);
    }

    public ResultCode SKF_DeleteContainer(String name) {
        if (!app.userIn) {
            return ResultCode.SAR_USER_NOT_LOGGED_IN;
        }
        return app.containers.remove(name) == null ? ResultCode.SAR_FILE_NOT_EXIST : ResultCode.SAR_OK;
    }

    private class Container implements ILocalContainer {
        private final SoftToken.Container c;

        Container(SoftToken.Container c) {
            this.c = c;
        }

        public String getName() {
            return c.name;
        }

        public int getContainerType() {
            return c.type();
        }

        public ResultCode SKF_ImportCertificate(boolean sign, byte[] cert) {
            if (!app.userIn) {
                return ResultCode.SAR_USER_NOT_LOGGED_IN;
            }
            if (cert == null) {
                return ResultCode.SAR_INVALIDPARAMERR;
            }
            if (sign) {
                c.signCert = cert.clone();
            } else {
                c.exchCert = cert.clone();
            }
            return ResultCode.SAR_OK;
        }

        public byte[] SKF_ExportCertificate(boolean sign) {
            return c.cert(sign);
        }

        public ResultCode SKF_GenECCKeyPair(long alg, ECCPublicKeyBlob pub) {
            if (!app.userIn) {
                return ResultCode.SAR_USER_NOT_LOGGED_IN;
            }
            if (alg != 0x00020100) {
                return ResultCode.SAR_INVALIDPARAMERR;
            }
            c.sign = SoftToken.Key.sm2(Soft.sm2NewKey());
            pub.setXCoordinate(Soft.fixed(c.sign.q.getX().toBigInteger(), 32));
            pub.setYCoordinate(Soft.fixed(c.sign.q.getY().toBigInteger(), 32));
            return ResultCode.SAR_OK;
        }

        public byte[] SKF_ExportPublicKey(boolean sign) throws SecureCoreException {
            SoftToken.Key k = c.key(sign);
            if (k == null) {
                throw new SecureCoreException(ResultCode.SAR_KEYNOTFOUNTERR);
            }
            return k.blob();
        }

        public ISessionKey SKF_ECCExportSessionKey(long alg, ECCPublicKeyBlob pub, ECCCipherBlob cipher) throws SecureCoreException {
            if (alg != 0x401) {
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR);
            }
            final byte[] key = Soft.random(16);
            if (SKF_ExtECCEncrypt(pub, key, cipher) != ResultCode.SAR_OK) {
                throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR);
            }
            return new ISessionKey() {
                private BufferedBlockCipher cipher;

                public ResultCode SKF_EncryptInit(BlockCipherParam p) {
                    cipher = Soft.cipher("SM4", true, key, false, null, p.getPaddingType() == 1);
                    return ResultCode.SAR_OK;
                }

                public byte[] SKF_Encrypt(byte[] data) throws SecureCoreException {
                    byte[] r = cipher == null ? null : Soft.run(cipher, data, true);
                    cipher = null;
                    if (r == null) {
                        throw new SecureCoreException(ResultCode.SAR_INVALIDPARAMERR);
                    }
                    return r;
                }
            };
        }

        /** The key after the PIN check, or null with r[0] set. */
        private SoftToken.Key key(boolean sign, String pin, ResultCode[] r) {
            r[0] = verify(app.user, pin, null);
            if (r[0] == ResultCode.SAR_OK && c.key(sign) == null) {
                r[0] = ResultCode.SAR_KEYNOTFOUNTERR;
            }
            return r[0] == ResultCode.SAR_OK ? c.key(sign) : null;
        }

        private byte[] decrypt(SoftToken.Key k, ECCCipherBlob in) {
            return in == null || in.getXCoordinate() == null ? null : Soft.sm2Decrypt(k.d, in.getXCoordinate(), in.getYCoordinate(), in.getHASH(), in.getCipher());
        }

        public ResultCode SKF_ImportECCKeyPair(String pin, EnvelopedKeyBlob blob) {
            ResultCode[] r = new ResultCode[1];
            SoftToken.Key signKey = key(true, pin, r);
            if (signKey == null) {
                return r[0];
            }
            byte[] sk = blob.getSymmAlgID() == 0x401 ? decrypt(signKey, blob.getECCCipherBlob()) : null;
            byte[] raw = sk == null || blob.getEncryptedPriKey() == null ? null
                    : Soft.sym("SM4", false, sk, false, null, false, blob.getEncryptedPriKey());
            if (raw == null || raw.length < 32) {
                return ResultCode.SAR_INVALIDPARAMERR;
            }
            SoftToken.Key k = SoftToken.Key.sm2(Soft.num(Arrays.copyOfRange(raw, raw.length - 32, raw.length)));
            ECCPublicKeyBlob pub = blob.getPubKey();
            if (!k.q.equals(Soft.point(pub.getXCoordinate(), pub.getYCoordinate()))) {
                return ResultCode.SAR_INVALIDPARAMERR;
            }
            c.exch = k;
            return ResultCode.SAR_OK;
        }

        public byte[] SKF_ECCDecrypt(String pin, ECCCipherBlob cipher) throws SecureCoreException {
            ResultCode[] r = new ResultCode[1];
            SoftToken.Key k = key(false, pin, r);
            byte[] m = k == null ? null : decrypt(k, cipher);
            if (m == null) {
                throw new SecureCoreException(k == null ? r[0] : ResultCode.SAR_INVALIDPARAMERR);
            }
            return m;
        }

        public ResultCode SKF_ECCHashAndSignData(String pin, byte[] data, ECCSignatureBlob sig) {
            ResultCode[] r = new ResultCode[1];
            SoftToken.Key k = key(true, pin, r);
            if (k == null) {
                return r[0];
            }
            BigInteger[] rs = Soft.sm2Sign(k.d, Soft.sm3(Soft.sm2Z(k.q, Soft.DEFAULT_ID), data));
            sig.setR(rs[0].toByteArray());
            sig.setS(rs[1].toByteArray());
            return ResultCode.SAR_OK;
        }
    }
}
