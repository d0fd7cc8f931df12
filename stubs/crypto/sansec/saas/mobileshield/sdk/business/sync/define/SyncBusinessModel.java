// Stand-in for the Sansec SaaS mobile shield SDK key operations (sansec...business.sync.define.SyncBusinessModel):
// the user's key lives with the in-memory service of SyncPostModelimpl, guarded by a PIN with a retry count;
// signs the hash it is given, makes CSRs, encrypts/decrypts, SM3 with Z, SM4 and SM2 with given keys.
// SyncBusinessModelSM2impl and SyncBusinessModelRSAimpl pick the key algorithm.
package sansec.saas.mobileshield.sdk.business.sync.define;

import android.content.Context;

import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.zf.softtoken.Soft;
import com.zf.softtoken.SoftToken;

import java.math.BigInteger;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.DERBitString;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.DERSet;
import org2.bouncycastle.asn1.pkcs.CertificationRequest;
import org2.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org2.bouncycastle.asn1.x509.X509Name;
import org2.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org2.bouncycastle.util.encoders.Base64;

import sansec.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import sansec.saas.mobileshield.sdk.postinfo.sync.define.SyncPostModelimpl;

public abstract class SyncBusinessModel {
    static final String PIN_WRONG = "0x00000050";
    static final String PIN_UPDATE = "0x00000051";
    static final String LOCKED = "0x00000071";
    static final String DATA = "0x00000011";
    static final int PIN_RETRY = 6;

    private final String appId, appSecret;
    private final boolean sm2;

    SyncBusinessModel(String appId, String appSecret, boolean sm2) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.sm2 = sm2;
    }

    private SyncPostModelimpl.Account account(String user) throws SyncMobileShieldException {
        return SyncPostModelimpl.account(appId, appSecret, user);
    }

    /** The account whose key is on this device, after its PIN was checked (a miss counts down). */
    private SyncPostModelimpl.Account unlocked(String user, String pin) throws SyncMobileShieldException {
        SyncPostModelimpl.Account a = account(user);
        if (a.key == null) {
            throw new SyncMobileShieldException(SyncPostModelimpl.NO_USER);
        }
        if (a.pin.locked()) {
            throw new SyncMobileShieldException(LOCKED);
        }
        if (!a.pin.verify(pin)) {
            throw new SyncMobileShieldException(a.pin.locked() ? LOCKED : PIN_WRONG);
        }
        return a;
    }

    public List<String> getUserList(Context context) {
        return SyncPostModelimpl.localUsers(appId);
    }

    /** Makes the user's key pair on this device under the PIN; returns the public key (Base64). */
    public String generateKey(int bits, String user, String pin, Object extra) throws SyncMobileShieldException {
        SyncPostModelimpl.Account a = account(user);
        if (pin == null || pin.isEmpty()) {
            throw new SyncMobileShieldException(PIN_WRONG);
        }
        if (!sm2 && bits != 1024 && bits != 2048) {
            throw new SyncMobileShieldException("0x00000021");
        }
        a.key = sm2 ? SoftToken.Key.sm2(Soft.sm2NewKey()) : SoftToken.Key.rsa(Soft.rsaNewKey(bits));
        a.pin = new SoftToken.Pin(pin, PIN_RETRY);
        return getPublicKey(bits, user);
    }

    public boolean checkPin(int bits, String user, String pin) throws SyncMobileShieldException {
        unlocked(user, pin);
        return true;
    }

    public boolean changePin(int bits, String user, String oldPin, String newPin) throws SyncMobileShieldException {
        SyncPostModelimpl.Account a = unlocked(user, oldPin);
        if (newPin == null || newPin.isEmpty()) {
            throw new SyncMobileShieldException(PIN_UPDATE);
        }
        a.pin.value = newPin;
        return true;
    }

    private static byte[] spki(SoftToken.Key k) {
        return k.rsa != null ? k.rsa.getPublic().getEncoded() : Soft.cat(new byte[]{4}, Soft.xy(k.q));
    }

    /** SM2: x || y (64 bytes); RSA: SubjectPublicKeyInfo; Base64. */
    public String getPublicKey(int bits, String user) throws SyncMobileShieldException {
        SyncPostModelimpl.Account a = account(user);
        if (a.key == null) {
            throw new SyncMobileShieldException(SyncPostModelimpl.NO_USER);
        }
        return new String(Base64.encode(a.key.rsa != null ? spki(a.key) : Soft.xy(a.key.q)));
    }

    /** PKCS#10 request (Base64 DER) for dn, signed with the user's key (SM3WithSM2, or SHA1/SHA256 with RSA). */
    public String generateCSR(int bits, String user, String pin, String dn, String hashAlg) throws SyncMobileShieldException {
        SyncPostModelimpl.Account a = unlocked(user, pin);
        try {
            SoftToken.Key k = a.key;
            SubjectPublicKeyInfo spki = k.rsa != null ? SubjectPublicKeyInfo.getInstance(spki(k))
                    : new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, SMObjectIdentifiers.SM2), spki(k));
            CertificationRequestInfo info = new CertificationRequestInfo(new X509Name(dn), spki, new DERSet());
            byte[] tbs = info.getDEREncoded();
            AlgorithmIdentifier alg;
            byte[] sig;
            if (k.rsa != null) {
                boolean sha1 = "SHA1".equalsIgnoreCase(hashAlg);
                Signature s = Signature.getInstance(sha1 ? "SHA1withRSA" : "SHA256withRSA");
                s.initSign(k.rsa.getPrivate());
                s.update(tbs);
                sig = s.sign();
                alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(sha1 ? "1.2.840.113549.1.1.5" : "1.2.840.113549.1.1.11"), new DERNull());
            } else {
                BigInteger[] rs = Soft.sm2Sign(k.d, Soft.sm3(Soft.sm2Z(k.q, Soft.DEFAULT_ID), tbs));
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new DERInteger(rs[0]));
                v.add(new DERInteger(rs[1]));
                sig = new DERSequence(v).getDEREncoded();
                alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
            }
            return new String(Base64.encode(new CertificationRequest(info, alg, new DERBitString(sig)).getDEREncoded()));
        } catch (Exception e) {
            throw new SyncMobileShieldException("0x00000069");
        }
    }

    /** SM3(Z(public key, default ID) || data). */
    public byte[] SM3DataWithPublicKey(byte[] publicKey, byte[] data) throws SyncMobileShieldException {
        try {
            return Soft.sm3(Soft.sm2Z(Soft.parsePoint(publicKey), Soft.DEFAULT_ID), data);
        } catch (RuntimeException e) {
            throw new SyncMobileShieldException(DATA);
        }
    }

    /** Signs the given hash: SM2 r || s (64 bytes), RSA PKCS#1 v1.5 over a SHA-1/SHA-256 DigestInfo; Base64. */
    public String sign(int bits, String user, String pin, byte[] hash) throws SyncMobileShieldException {
        SoftToken.Key k = unlocked(user, pin).key;
        byte[] sig;
        if (k.rsa != null) {
            String oid = hash.length == 20 ? "1.3.14.3.2.26" : hash.length == 32 ? "2.16.840.1.101.3.4.2.1" : null;
            if (oid == null) {
                throw new SyncMobileShieldException(DATA);
            }
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(oid), new DERNull()));
            v.add(new DEROctetString(hash));
            byte[] info = new DERSequence(v).getDEREncoded();
            sig = Soft.rsaPrivate(k.rsaPrivate(), Soft.pkcs1Pad(info, k.bytes(), 1));
        } else {
            if (hash.length != 32) {
                throw new SyncMobileShieldException(DATA);
            }
            BigInteger[] rs = Soft.sm2Sign(k.d, hash);
            sig = Soft.cat(Soft.fixed(rs[0], 32), Soft.fixed(rs[1], 32));
        }
        return new String(Base64.encode(sig));
    }

    /** Encrypts for the user: SM2 as x || y || hash || cipher (32-byte fields), RSA PKCS#1 v1.5. */
    public byte[] encData(int bits, String user, byte[] data) throws SyncMobileShieldException {
        SyncPostModelimpl.Account a = account(user);
        if (a.key == null || data == null) {
            throw new SyncMobileShieldException(SyncPostModelimpl.NO_USER);
        }
        if (a.key.rsa != null) {
            byte[] block = Soft.pkcs1Pad(data, a.key.bytes(), 2);
            if (block == null) {
                throw new SyncMobileShieldException("0x00000101");
            }
            return Soft.rsaPublic(a.key.rsaPublic(), block);
        }
        byte[][] c = Soft.sm2Encrypt(a.key.q, data);
        return Soft.cat(c[0], c[1], c[2], c[3]);
    }

    public byte[] decData(int bits, String user, String pin, byte[] data) throws SyncMobileShieldException {
        SoftToken.Key k = unlocked(user, pin).key;
        byte[] m = k.rsa != null ? Soft.pkcs1Unpad(Soft.rsaPrivate(k.rsaPrivate(), data), 2) : sm2Decrypt(k.d, data);
        if (m == null) {
            throw new SyncMobileShieldException(k.rsa != null ? "0x00000102" : "0x00000104");
        }
        return m;
    }

    private static byte[] sm2Decrypt(BigInteger d, byte[] c) {
        return c == null || c.length < 96 ? null : Soft.sm2Decrypt(d, Arrays.copyOfRange(c, 0, 32), Arrays.copyOfRange(c, 32, 64),
                Arrays.copyOfRange(c, 64, 96), Arrays.copyOfRange(c, 96, c.length));
    }

    /** mode 0 encrypt, 1 decrypt; 48 is ECB, otherwise CBC with iv; no padding. A longer key gives its last 16 bytes. */
    public byte[] SM4SymEnDecrypt(int mode, int chainMode, byte[] key, byte[] data, byte[] iv) throws SyncMobileShieldException {
        byte[] k = key == null || key.length < 16 ? null : Arrays.copyOfRange(key, key.length - 16, key.length);
        byte[] r = k == null || data == null ? null : Soft.sym("SM4", mode == 0, k, chainMode != 48, iv, false, data);
        if (r == null) {
            throw new SyncMobileShieldException(DATA);
        }
        return r;
    }

    /**
     * mode 0: encrypts data to the public key (04||x||y, x||y, 132-byte blob or SubjectPublicKeyInfo), giving
     * SEQUENCE {x, y, hash, cipher}; mode 1: decrypts x || y || hash || cipher with the private key (last 32 bytes).
     */
    public byte[] SM2ASymEnDecrypt(int mode, byte[] data, byte[] key) throws SyncMobileShieldException {
        try {
            if (mode == 0) {
                byte[][] c = Soft.sm2Encrypt(Soft.parsePoint(key), data);
                ASN1EncodableVector v = new ASN1EncodableVector();
                v.add(new DERInteger(Soft.num(c[0])));
                v.add(new DERInteger(Soft.num(c[1])));
                v.add(new DEROctetString(c[2]));
                v.add(new DEROctetString(c[3]));
                return new DERSequence(v).getDEREncoded();
            }
            byte[] m = sm2Decrypt(Soft.num(Arrays.copyOfRange(key, Math.max(0, key.length - 32), key.length)), data);
            if (m != null) {
                return m;
            }
        } catch (RuntimeException e) {
            // reported below
        }
        throw new SyncMobileShieldException(mode == 0 ? "0x00000103" : "0x00000104");
    }
}
