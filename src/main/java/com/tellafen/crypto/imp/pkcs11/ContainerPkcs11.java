/*
 * Manages one RSA key container on a PKCS#11 token through the IAIK wrapper, with every token call
 * going through the single session owned by the DevicePkcs11 device. Certificates are kept twice:
 * once as token objects, and once as parsed Cert wrappers that the setters rebuild from the token
 * object's value. Private keys are either cached when generated or imported, or found later by
 * matching the certificate's CKA_ID. Key generation, key import and certificate storage all derive
 * that ID from the shared timestamp field, or from a fixed 1 or 2 under the gx-sdkey
 * configuration, so a setCert after generateKeyPair or importKeyPair links the certificate to
 * those keys. The signer and crypter factories log in when needed, start an operation on the
 * shared session and wrap that session for the caller.
 */
package com.tellafen.crypto.imp.pkcs11;

import android.content.Context;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.Enumeration;

import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class ContainerPkcs11 extends ContainerBase {
    private static final int AT_KEYEXCHANGE = 1; // 加密密钥
    private static final int AT_SIGNATURE = 2; // 签名密钥
    /**
     * Key algorithm name. The one-argument constructor sets it to "RSA", and generateKeyPair and
     * importKeyPair act only when it equals "RSA".
     */
    private String type;
    /**
     * Parsed wrappers of the token certificates. Only setSignX509Cert and setCryptX509Cert assign
     * them, so each one follows whatever its token object last held.
     */
    private Cert signCert;
    private Cert cryptCert;
    /**
     * Token-side certificate objects. Their CKA_ID is the key that findPrivateKeyByCert uses to
     * locate the matching private key.
     */
    private X509PublicKeyCertificate signX509Cert;
    private X509PublicKeyCertificate cryptX509Cert;
    private PublicKey signPubKey;
    private PublicKey cryptPubKey;
    /**
     * Private key caches. The getters fill them lazily from the token, and generateKeyPair and
     * importKeyPair assign them directly.
     */
    private PrivateKey signPriKey;
    private PrivateKey cryptPriKey;
    /**
     * Source of the 8-byte CKA_ID for non-gx-sdkey tokens. generateKeyPair and importKeyPair renew
     * it, and setCert and createCertOnToken reuse it so that a certificate gets the same ID as the
     * keys just created.
     */
    private Date timestamp = new Date();

    public X509PublicKeyCertificate getSignX509Cert() {
        return this.signX509Cert;
    }

    public void setSignX509Cert(X509PublicKeyCertificate signX509Cert) {
        // The token object is stored before parsing. If building the CertImp throws, the exception
        // is discarded and signCert keeps its previous value.
        this.signX509Cert = signX509Cert;
        try {
            // Reads the DER certificate bytes held in the token object's CKA_VALUE attribute.
            this.signCert = new CertImp(this, this.signX509Cert.getValue().getByteArrayValue());
        } catch (Exception exception) {
        }
    }

    public X509PublicKeyCertificate getCryptX509Cert() {
        return this.cryptX509Cert;
    }

    public void setCryptX509Cert(X509PublicKeyCertificate cryptX509Cert) {
        this.cryptX509Cert = cryptX509Cert;
        try {
            // As in setSignX509Cert, a parse failure is ignored and cryptCert keeps its previous
            // value.
            this.cryptCert = new CertImp(this, this.cryptX509Cert.getValue().getByteArrayValue());
        } catch (Exception exception) {
        }
    }

    public PublicKey getSignPubKey() {
        return this.signPubKey;
    }

    public void setSignPubKey(RSAPublicKey signPubKey) {
        this.signPubKey = signPubKey;
    }

    public PublicKey getCryptPubKey() {
        return this.cryptPubKey;
    }

    public void setCryptPubKey(RSAPublicKey cryptPubKey) {
        this.cryptPubKey = cryptPubKey;
    }

    public String getContainerSubjectName() {
        // Prefers the signing certificate's subject, falls back to the encryption certificate, and
        // returns an empty string when neither is loaded.
        if (this.signCert != null) {
            return this.signCert.getSubject();
        }
        if (this.cryptCert != null) {
            return this.cryptCert.getSubject();
        }
        return "";
    }

    public ContainerPkcs11(DevicePkcs11 device) {
        super(device);
        this.type = "RSA";
    }

    public ContainerPkcs11(DevicePkcs11 device, String type) {
        super(device);
        this.type = type;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public Cert getCert(boolean isSign) {
        if (isSign) {
            if (this.signCert == null) {
                return null;
            }
            return this.signCert;
        }
        if (this.cryptCert == null) {
            return null;
        }
        return this.cryptCert;
    }

    public PrivateKey getSignPriKey() throws DeviceException {
        if (this.signPriKey == null) {
            // Lazy lookup by the signing certificate's ID. If no matching key exists, the result
            // stays null, so the next call searches the token again.
            this.signPriKey = this.findPrivateKeyByCert(this.signX509Cert);
        }
        return this.signPriKey;
    }

    public PrivateKey getCryptPriKey() throws DeviceException {
        if (this.cryptPriKey == null) {
            // Same lazy lookup, keyed by the encryption certificate's ID.
            this.cryptPriKey = this.findPrivateKeyByCert(this.cryptX509Cert);
        }
        return this.cryptPriKey;
    }

    private RSAPrivateKey findPrivateKeyByCert(X509PublicKeyCertificate x509Cert) throws DeviceException {
        // Uses the device's shared session, so the search runs inside any login state already
        // established there.
        Session session = ((DevicePkcs11)this.getDevice()).getSession();
        try {
            RSAPrivateKey keyTemplate = new RSAPrivateKey();
            // The search template carries only the certificate's CKA_ID plus the RSA private key
            // class. A certificate without an ID yields null and no search is started.
            ByteArrayAttribute cert1Id = x509Cert.getId();
            if (cert1Id == null) {
                return null;
            }
            keyTemplate.getId().setByteArrayValue(cert1Id.getByteArrayValue());
            session.findObjectsInit(keyTemplate);
            // Collects up to 128 matches and returns the first one. When several keys share an ID,
            // their order depends on the token.
            iaik.pkcs.pkcs11.objects.Object[] privateKeys = session.findObjects(128);
            if (privateKeys != null && privateKeys.length >= 1) {
                return (RSAPrivateKey)privateKeys[0];
            }
            return null;
        }
        catch (TokenException e) {
            throw new DeviceException(e);
        }
        finally {
            // findObjectsFinal is called on every exit path, including early returns, so that the
            // session's find operation is closed before any later search.
            try {
                session.findObjectsFinal();
            }
            catch (TokenException e) {
                throw new DeviceException(e);
            }
        }
    }

    @Override
    public String[] supportSignAlgs() {
        // Only SHA-1 with RSA is offered, and both createSigner overloads use that mechanism
        // whatever signAlg holds.
        return new String[]{"SHA1WithRSA"};
    }

    @Override
    public Signer createSigner(String signAlg) throws SignException, LoginException, InterruptedException, DeviceException, NoCertExistException, CertException {
        // A session operation on a private key needs a logged-in session, so login happens before
        // the key lookup and signInit.
        if (!this.getDevice().isLogined()) {
            this.login();
        }
        try {
            Session session = ((DevicePkcs11)this.getDevice()).getSession();
            Mechanism signMech = Mechanism.SHA1_RSA_PKCS;
            // The signing operation is started on the shared session itself. The returned
            // SignerPkcs11 continues that same operation, so a new signInit on this session before
            // the signer finishes would replace it. A failed key lookup surfaces as a
            // SignException here.
            session.signInit(signMech, this.getSignPriKey());
            SignerPkcs11 signer = new SignerPkcs11(session);
            return signer;
        }
        catch (Exception e) {
            throw new SignException(e);
        }
    }

    @Override
    public Signer createSigner(String signAlg, ContainerBase.LoginResultListener listener) throws SignException, LoginException, ConnectionException, InterruptedException, NoCertExistException {
        return null;
    }

    @Override
    public Signer createSigner(String signAlg, Context ctx) throws SignException, LoginException, DeviceException, InterruptedException, NoCertExistException, CertException {
        // Same flow as the no-context overload, except that login goes through the Context-based
        // login.
        if (!this.getDevice().isLogined()) {
            this.login(ctx);
        }
        try {
            Session session = ((DevicePkcs11)this.getDevice()).getSession();
            Mechanism signMech = Mechanism.SHA1_RSA_PKCS;
            session.signInit(signMech, this.getSignPriKey());
            SignerPkcs11 signer = new SignerPkcs11(session);
            return signer;
        }
        catch (Exception e) {
            throw new SignException(e);
        }
    }

    @Override
    public AsymCrypter createAsymCrypter(boolean isEncrypt) throws AsymCryptException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        if (!this.getDevice().isLogined()) {
            this.login();
        }
        try {
            Session session = ((DevicePkcs11)this.getDevice()).getSession();
            Mechanism cryptMech = Mechanism.RSA_PKCS;
            // Encryption uses the cached public key field as is. Decryption uses getCryptPriKey,
            // which may search the token for a key matching the encryption certificate's ID.
            if (isEncrypt) {
                session.encryptInit(cryptMech, this.getCryptPubKey());
            } else {
                session.decryptInit(cryptMech, this.getCryptPriKey());
            }
            // The crypter wraps the session whose encrypt or decrypt operation was just
            // initialised with RSA PKCS#1 padding.
            AsymCrypterPkcs11 crypter = new AsymCrypterPkcs11(session, isEncrypt);
            return crypter;
        }
        catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    @Override
    public AsymCrypter createAsymCrypter(boolean isEncrypt, ContainerBase.LoginResultListener listener) throws AsymCryptException, LoginException, ConnectionException, InterruptedException, NoCertExistException {
        return null;
    }

    @Override
    public AsymCrypter createAsymCrypter(boolean isEncrypt, Context ctx) throws AsymCryptException, LoginException, DeviceException, InterruptedException, NoCertExistException, CertException {
        if (!this.getDevice().isLogined()) {
            this.login(ctx);
        }
        try {
            Session session = ((DevicePkcs11)this.getDevice()).getSession();
            Mechanism cryptMech = Mechanism.RSA_PKCS;
            if (isEncrypt) {
                // Mirrors the no-context overload. Only the login call differs.
                session.encryptInit(cryptMech, this.getCryptPubKey());
            } else {
                session.decryptInit(cryptMech, this.getCryptPriKey());
            }
            AsymCrypterPkcs11 crypter = new AsymCrypterPkcs11(session, isEncrypt);
            return crypter;
        }
        catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    private byte[] getCertId(Cert cert) throws NoSuchAlgorithmException {
        X509Certificate x509Cert = cert.getX509Certificate();
        // Returns the raw extension value for the given OID when the certificate has one.
        byte[] id = x509Cert.getExtensionValue("1.2.5.29.14");
        if (id != null) {
            return id;
        }
        byte[] pubKey = x509Cert.getPublicKey().getEncoded();
        // Otherwise the ID is the SHA-1 digest of the DER-encoded public key, 20 bytes long.
        MessageDigest dig = MessageDigest.getInstance("SHA1");
        return dig.digest(pubKey);
    }

    private void createCertOnToken(boolean isSign, Cert cert) throws ImportCertException {
        Session session = ((DevicePkcs11)this.getDevice()).getSession();
        try {
            X509PublicKeyCertificate certTemplate = new X509PublicKeyCertificate();
            // CKA_TOKEN is set to true so that the certificate persists on the token beyond this
            // session.
            certTemplate.getToken().setBooleanValue(true);
            certTemplate.getValue().setByteArrayValue(cert.getX509Certificate().getEncoded());
            certTemplate.getSerialNumber().setByteArrayValue(cert.getX509Certificate().getSerialNumber().toByteArray());
            certTemplate.getSubject().setByteArrayValue(cert.getX509Certificate().getSubjectX500Principal().getEncoded());
            certTemplate.getLabel().setCharArrayValue("TellafenLabel".toCharArray());
            // The 8-byte big-endian millisecond value of the shared timestamp. For example, 1000
            // ms gives 00 00 00 00 00 00 03 E8, which is the same ID that generateKeyPair or
            // importKeyPair gave the keys.
            ByteBuffer time = ByteBuffer.allocate(8);
            time.putLong(this.timestamp.getTime());
            byte[] arrayTime = time.array();
            // Under gx-sdkey, fixed IDs are used instead: 2 for the signing certificate and 1 for
            // the encryption certificate, each encoded by intToByte as 4 little-endian bytes, for
            // example 2 gives 02 00 00 00.
            if (isSign && this.getDevice().getProvider().getConfig().getName().equals("gx-sdkey")) {
                certTemplate.getId().setByteArrayValue(this.intToByte(2));
            } else if (!isSign && this.getDevice().getProvider().getConfig().getName().equals("gx-sdkey")) {
                certTemplate.getId().setByteArrayValue(this.intToByte(1));
            } else {
                certTemplate.getId().setByteArrayValue(arrayTime);
            }
            if (isSign) {
                // The object returned by createObject is passed through the setter, so both the
                // token handle and the parsed Cert wrapper are refreshed.
                this.setSignX509Cert((X509PublicKeyCertificate)session.createObject(certTemplate));
            } else {
                this.setCryptX509Cert((X509PublicKeyCertificate)session.createObject(certTemplate));
            }
        }
        catch (Exception e) {
            throw new ImportCertException(e);
        }
    }

    private void updatePubKeyAndPriKeyId(boolean isSign, byte[] arrayTime) throws TokenException {
        Session session = ((DevicePkcs11)this.getDevice()).getSession();
        if (isSign) {
            if (this.signPubKey != null) {
                this.signPubKey.getId().setByteArrayValue(arrayTime);
                // Passing the same object as target and template writes its modified CKA_ID back
                // to the token. Roles whose cached keys are null are skipped.
                session.setAttributeValues(this.signPubKey, this.signPubKey);
            }
            if (this.signPriKey != null) {
                this.signPriKey.getId().setByteArrayValue(arrayTime);
                session.setAttributeValues(this.signPriKey, this.signPriKey);
            }
        } else {
            if (this.cryptPubKey != null) {
                this.cryptPubKey.getId().setByteArrayValue(arrayTime);
                session.setAttributeValues(this.cryptPubKey, this.cryptPubKey);
            }
            if (this.cryptPriKey != null) {
                this.cryptPriKey.getId().setByteArrayValue(arrayTime);
                session.setAttributeValues(this.cryptPriKey, this.cryptPriKey);
            }
        }
    }

    @Override
    public void setCert(boolean isSign, Cert cert) throws ImportCertException, LoginException, DeviceException, NoCertExistException, CertException {
        DevicePkcs11 dp11 = (DevicePkcs11)this.getDevice();
        Session session = dp11.getSession();
        // Logs in through the device directly before any attribute write.
        if (!dp11.isLogined()) {
            dp11.login();
        }
        // The buffer is filled only in the branch that updates an existing certificate.
        // createCertOnToken builds its own ID.
        ByteBuffer time = ByteBuffer.allocate(8);
        try {
            if (isSign) {
                // If a signing certificate object already exists, its value, serial number,
                // subject and ID are overwritten in place instead of creating a second certificate
                // object.
                if (this.signX509Cert != null) {
                    this.signX509Cert.getValue().setByteArrayValue(cert.getX509Certificate().getEncoded());
                    this.signX509Cert.getSerialNumber().setByteArrayValue(cert.getX509Certificate().getSerialNumber().toByteArray());
                    this.signX509Cert.getSubject().setByteArrayValue(cert.getX509Certificate().getSubjectX500Principal().getEncoded());
                    time.putLong(this.timestamp.getTime());
                    // The ID is either 4-byte 2 under gx-sdkey or the 8-byte shared timestamp,
                    // matching what createCertOnToken would assign.
                    byte[] certIdBytes = this.getDevice().getProvider().getConfig().getName().equals("gx-sdkey") ? this.intToByte(2) : time.array();
                    this.signX509Cert.getId().setByteArrayValue(certIdBytes);
                    session.setAttributeValues(this.signX509Cert, this.signX509Cert);
                    // Re-setting the same object makes the setter rebuild signCert from the new
                    // value bytes.
                    this.setSignX509Cert(this.signX509Cert);
                } else {
                    this.createCertOnToken(isSign, cert);
                }
            } else if (this.cryptX509Cert != null) {
                this.cryptX509Cert.getValue().setByteArrayValue(cert.getX509Certificate().getEncoded());
                this.cryptX509Cert.getSerialNumber().setByteArrayValue(cert.getX509Certificate().getSerialNumber().toByteArray());
                this.cryptX509Cert.getSubject().setByteArrayValue(cert.getX509Certificate().getSubjectX500Principal().getEncoded());
                time.putLong(this.timestamp.getTime());
                // For the encryption certificate, the gx-sdkey ID is 1, matching the ID
                // importKeyPair gives that configuration's keys.
                byte[] certIdBytes = this.getDevice().getProvider().getConfig().getName().equals("gx-sdkey") ? this.intToByte(1) : time.array();
                this.cryptX509Cert.getId().setByteArrayValue(certIdBytes);
                session.setAttributeValues(this.cryptX509Cert, this.cryptX509Cert);
                this.setCryptX509Cert(this.cryptX509Cert);
            } else {
                this.createCertOnToken(isSign, cert);
            }
        }
        catch (Exception e) {
            // Every failure, including token attribute writes, is reported as ImportCertException.
            throw new ImportCertException(e);
        }
    }

    @Override
    public void generateKeyPair(int modulusBits) throws GenKeyPairException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        DevicePkcs11 dp11 = (DevicePkcs11)this.getDevice();
        if (!dp11.isLogined()) {
            this.login();
        }
        Session session = dp11.getSession();
        // Only RSA containers can generate keys. Other types fail before anything is written to
        // the token.
        if (!this.getType().equals("RSA")) {
            throw new GenKeyPairException();
        }
        // The bytes of this literal are stored as the CKA_SUBJECT of both generated keys.
        byte[] pin = "123456".getBytes();
        RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();
        // A fresh timestamp gives the new pair a new 8-byte ID, which later setCert calls reuse
        // for the certificate.
        this.timestamp = new Date();
        ByteBuffer time = ByteBuffer.allocate(8);
        time.putLong(this.timestamp.getTime());
        byte[] cryptId = time.array();
        RSAPublicKey cryptPublicKeyTemplate = new RSAPublicKey();
        cryptPublicKeyTemplate.getModulusBits().setLongValue(new Long(modulusBits));
        cryptPublicKeyTemplate.getToken().setBooleanValue(true);
        // The public key is marked for encryption and wrapping. Under gx-sdkey it also gets
        // verification flags, fixed ID 2 and the shared label.
        cryptPublicKeyTemplate.getEncrypt().setBooleanValue(true);
        cryptPublicKeyTemplate.getWrap().setBooleanValue(true);
        cryptPublicKeyTemplate.getSubject().setByteArrayValue(pin);
        if (this.getDevice().getProvider().getConfig().getName().equals("gx-sdkey")) {
            cryptPublicKeyTemplate.getId().setByteArrayValue(this.intToByte(2));
            cryptPublicKeyTemplate.getLabel().setCharArrayValue("TellafenLabel".toCharArray());
            cryptPublicKeyTemplate.getVerify().setBooleanValue(true);
            cryptPublicKeyTemplate.getVerifyRecover().setBooleanValue(true);
        } else {
            cryptPublicKeyTemplate.getId().setByteArrayValue(cryptId);
        }
        privateKeyTemplate.getPrivate().setBooleanValue(true);
        privateKeyTemplate.getToken().setBooleanValue(true);
        privateKeyTemplate.getSubject().setByteArrayValue(pin);
        privateKeyTemplate.getDecrypt().setBooleanValue(true);
        // The private key is marked sensitive and non-extractable, so its secret components stay
        // on the token. It is allowed to decrypt and unwrap, and under gx-sdkey also to sign, with
        // ID 2.
        privateKeyTemplate.getSensitive().setBooleanValue(true);
        privateKeyTemplate.getExtractable().setBooleanValue(false);
        privateKeyTemplate.getUnwrap().setBooleanValue(true);
        if (this.getDevice().getProvider().getConfig().getName().equals("gx-sdkey")) {
            privateKeyTemplate.getId().setByteArrayValue(this.intToByte(2));
            privateKeyTemplate.getLabel().setCharArrayValue("TellafenLabel".toCharArray());
            privateKeyTemplate.getSign().setBooleanValue(true);
            privateKeyTemplate.getSignRecover().setBooleanValue(true);
            privateKeyTemplate.getNeverExtractable().setBooleanValue(false);
        } else {
            privateKeyTemplate.getId().setByteArrayValue(cryptId);
        }
        try {
            KeyPair keyPair = session.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN, cryptPublicKeyTemplate, privateKeyTemplate);
            // The generated pair is cached as the signing pair. getSignPriKey then returns it
            // without a token search, and getPubKey(true) can export the public half.
            this.signPubKey = keyPair.getPublicKey();
            this.signPriKey = keyPair.getPrivateKey();
        }
        catch (Exception e) {
            throw new GenKeyPairException(e);
        }
    }

    private byte[] decryptWappedSymKey(byte[] wrappedKey) throws AsymCryptException {
        try {
            Session session = ((DevicePkcs11)this.getDevice()).getSession();
            Mechanism cryptMech = Mechanism.RSA_PKCS;
            // Decrypts the wrapped symmetric key in a single operation, using RSA PKCS#1 with the
            // signing private key.
            session.decryptInit(cryptMech, this.getSignPriKey());
            AsymCrypterPkcs11 crypter = new AsymCrypterPkcs11(session, false);
            return crypter.crypt(wrappedKey);
        }
        catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    @Override
    public void importWappedKeyPair(String symCryptAlg, byte[] wrappedKey, byte[] encryptedKeyPair, byte[] password) throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        if (!this.getDevice().isLogined()) {
            this.login();
        }
        Device device = this.getDevice();
        // Runs outside the try block, so a failure here propagates as AsymCryptException rather
        // than being wrapped.
        byte[] symKeyData = this.decryptWappedSymKey(wrappedKey);
        SKey symKey = null;
        try {
            // The unwrapped bytes are imported as a temporary symmetric key under a fixed label,
            // then used to decrypt the encrypted key-pair blob.
            symKey = device.importKey("_tmp_importCert", symCryptAlg, symKeyData);
            byte[] keyPairBytes = device.createSymCrypter(symCryptAlg, false, symKey).symCrypt(encryptedKeyPair);
            this.importKeyPair(keyPairBytes, password);
        }
        catch (DeviceException e) {
            throw new ImportKeyPairException(e);
        }
        catch (KeyException e) {
            throw new ImportKeyPairException(e);
        }
        finally {
            // The temporary key is deleted on every exit path, and any failure to delete it is
            // ignored.
            if (symKey != null) {
                try {
                    device.deleteKey(symKey);
                }
                catch (Exception exception) {
                }
            }
        }
    }

    @Override
    public void importKeyPair(byte[] keyPairData, byte[] password) throws ImportKeyPairException, LoginException {
        // Does not log in itself. importWappedKeyPair logs in before calling it, while a direct
        // caller needs a session that already allows private object creation.
        String type = this.getType();
        Session session = ((DevicePkcs11)this.getDevice()).getSession();
        // Each import takes a new timestamp, so keys imported at different moments get different
        // 8-byte IDs.
        this.timestamp = new Date();
        ByteBuffer time = ByteBuffer.allocate(8);
        time.putLong(this.timestamp.getTime());
        byte[] cryptId = time.array();
        try {
            if (type.equals("RSA")) {
                // Expects a PKCS#8 PrivateKeyInfo, a SEQUENCE of version INTEGER,
                // AlgorithmIdentifier and an OCTET STRING that wraps the PKCS#1 RSAPrivateKey.
                ASN1Sequence seq = ASN1Sequence.getInstance(keyPairData);
                Enumeration objs = seq.getObjects();
                BigInteger v = ((DERInteger)objs.nextElement()).getValue();
                // Only versions 0 and 1 are accepted. Any other value raises
                // IllegalArgumentException, which the outer catch turns into
                // ImportKeyPairException.
                if (v.intValue() != 0 && v.intValue() != 1) {
                    throw new IllegalArgumentException("wrong version for RSA private key");
                }
                AlgorithmIdentifier ai = AlgorithmIdentifier.getInstance(objs.nextElement());
                // Only the rsaEncryption OID is handled. Any other algorithm, or a non-RSA
                // container type, returns without creating objects or reporting an error.
                if (ai.getAlgorithm().toString().equals("1.2.840.113549.1.1.1")) {
                    RSAPrivateKeyStructure asn1Priv = new RSAPrivateKeyStructure(ASN1Sequence.getInstance(((DEROctetString)objs.nextElement()).getOctets()));
                    RSAPublicKey cryptPublicKeyTemplate = new RSAPublicKey();
                    cryptPublicKeyTemplate.getEncrypt().setBooleanValue(true);
                    cryptPublicKeyTemplate.getToken().setBooleanValue(true);
                    // BigInteger.toByteArray gives two's-complement bytes, so a 2048-bit modulus
                    // whose top bit is set becomes 257 bytes with a leading zero.
                    cryptPublicKeyTemplate.getPublicExponent().setByteArrayValue(asn1Priv.getPublicExponent().toByteArray());
                    cryptPublicKeyTemplate.getModulus().setByteArrayValue(asn1Priv.getModulus().toByteArray());
                    // Under gx-sdkey, the imported pair gets fixed ID 1, the same ID used for the
                    // encryption certificate. Otherwise it gets the 8-byte timestamp ID.
                    if (this.getDevice().getProvider().getConfig().getName().equals("gx-sdkey")) {
                        cryptPublicKeyTemplate.getId().setByteArrayValue(this.intToByte(1));
                        cryptPublicKeyTemplate.getLabel().setCharArrayValue("TellafenLabel".toCharArray());
                    } else {
                        cryptPublicKeyTemplate.getId().setByteArrayValue(cryptId);
                    }
                    RSAPrivateKey cryptPrivateKeyTemplate = new RSAPrivateKey();
                    cryptPrivateKeyTemplate.getDecrypt().setBooleanValue(true);
                    cryptPrivateKeyTemplate.getPrivate().setBooleanValue(true);
                    cryptPrivateKeyTemplate.getToken().setBooleanValue(true);
                    // The private key is created non-modifiable, so its ID cannot be rewritten
                    // later with setAttributeValues.
                    cryptPrivateKeyTemplate.getModifiable().setBooleanValue(false);
                    cryptPrivateKeyTemplate.getModulus().setByteArrayValue(asn1Priv.getModulus().toByteArray());
                    cryptPrivateKeyTemplate.getPublicExponent().setByteArrayValue(asn1Priv.getPublicExponent().toByteArray());
                    cryptPrivateKeyTemplate.getPrivateExponent().setByteArrayValue(asn1Priv.getPrivateExponent().toByteArray());
                    cryptPrivateKeyTemplate.getPrime1().setByteArrayValue(asn1Priv.getPrime1().toByteArray());
                    cryptPrivateKeyTemplate.getPrime2().setByteArrayValue(asn1Priv.getPrime2().toByteArray());
                    cryptPrivateKeyTemplate.getExponent1().setByteArrayValue(asn1Priv.getExponent1().toByteArray());
                    cryptPrivateKeyTemplate.getExponent2().setByteArrayValue(asn1Priv.getExponent2().toByteArray());
                    cryptPrivateKeyTemplate.getCoefficient().setByteArrayValue(asn1Priv.getCoefficient().toByteArray());
                    if (this.getDevice().getProvider().getConfig().getName().equals("gx-sdkey")) {
                        cryptPrivateKeyTemplate.getId().setByteArrayValue(this.intToByte(1));
                        cryptPrivateKeyTemplate.getLabel().setCharArrayValue("TellafenLabel".toCharArray());
                    } else {
                        cryptPrivateKeyTemplate.getId().setByteArrayValue(cryptId);
                    }
                    // The pair is cached as the encryption pair. The public key is created first,
                    // so if private key creation fails, the public object is already on the token.
                    this.cryptPubKey = (PublicKey)session.createObject(cryptPublicKeyTemplate);
                    this.cryptPriKey = (PrivateKey)session.createObject(cryptPrivateKeyTemplate);
                }
            }
        }
        catch (Exception e) {
            throw new ImportKeyPairException(e);
        }
    }

    private java.security.PublicKey createPubKey(byte[] mod, byte[] exp) throws InvalidKeySpecException, NoSuchAlgorithmException {
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The modulus is read as unsigned because of signum 1, while the exponent is read as two's
        // complement. For example, 01 00 01 gives 65537 in both readings.
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, mod), new BigInteger(exp));
        // Returns a standard Java RSA key, whose getEncoded form is the DER SubjectPublicKeyInfo.
        return keyFactory.generatePublic(spec);
    }

    @Override
    public byte[] getPubKey(boolean isSign) throws ContainerException {
        byte[] publicExp = null;
        byte[] modules = null;
        if (isSign) {
            // A missing cached public key raises ContainerException with a fixed detail message.
            // The container does not search the token for it.
            if (this.signPubKey == null) {
                ContainerException e = new ContainerException();
                e.setDetailMessage("\u516c\u94a5\u4e0d\u5b58\u5728");
                throw e;
            }
            RSAPublicKey pubKey = (RSAPublicKey)this.signPubKey;
            // The modulus and exponent come from the attributes held in the cached key object and
            // are re-encoded as SubjectPublicKeyInfo.
            publicExp = pubKey.getPublicExponent().getByteArrayValue();
            modules = pubKey.getModulus().getByteArrayValue();
            try {
                java.security.PublicKey jpub = this.createPubKey(modules, publicExp);
                return jpub.getEncoded();
            }
            catch (Exception e) {
                throw new ContainerException(e);
            }
        }
        if (this.cryptPubKey == null) {
            ContainerException e = new ContainerException();
            e.setDetailMessage("\u516c\u94a5\u4e0d\u5b58\u5728");
            throw e;
        }
        // Same conversion for the encryption public key, which is set by importKeyPair or
        // setCryptPubKey.
        RSAPublicKey pubKey = (RSAPublicKey)this.cryptPubKey;
        publicExp = pubKey.getPublicExponent().getByteArrayValue();
        modules = pubKey.getModulus().getByteArrayValue();
        try {
            java.security.PublicKey jpub = this.createPubKey(modules, publicExp);
            return jpub.getEncoded();
        }
        catch (Exception e) {
            throw new ContainerException(e);
        }
    }

    /**
     * Encodes an int as 4 little-endian bytes. For example, 2 gives 02 00 00 00 and 0x01020304
     * gives 04 03 02 01.
     */
    public byte[] intToByte(int i) {
        byte[] targets = new byte[4];
        targets[0] = (byte)(i & 0xFF);
        targets[1] = (byte)((0xFF00 & i) >> 8);
        targets[2] = (byte)((0xFF0000 & i) >> 16);
        // The arithmetic shift can fill the high bits with copies of the sign bit, but the byte
        // cast keeps only the low 8 bits, so the top byte of i comes out correctly.
        targets[3] = (byte)((0xFF000000 & i) >> 24);
        return targets;
    }
}
