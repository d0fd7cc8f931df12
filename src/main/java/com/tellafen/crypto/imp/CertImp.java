/*
 * Wraps one X.509 certificate and, optionally, the Container that holds its private key. The
 * certificate is parsed with the BouncyCastle provider, which the static block registers once when
 * the class loads. The certificate can then be read for its names, dates, key usage and public
 * key. Public-key work, such as verifying a signature or encrypting, is done here through JCE
 * Signature and Cipher objects built from the certificate. Signing and decryption need the private
 * key, so they are passed to the Container, and they fail with CertDetachedContainerException when
 * no container is attached.
 */
package com.tellafen.crypto.imp;

import android.content.Context;
import android.util.Base64;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.Verifier;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.VerifyException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.JCERSAPublicKey;

public class CertImp implements Cert {

    /**
     * The parsed certificate; it stays null after the no-argument constructor until parse or
     * setX509Certificate runs, and nearly every accessor below dereferences it directly.
     */
    private X509Certificate cert;
    /**
     * Null means the certificate is detached: it can still verify and encrypt, but every signer or
     * decrypter request throws CertDetachedContainerException.
     */
    private Container container = null;

    public X509Certificate getX509Certificate() {
        return cert;
    }

    public void setX509Certificate(X509Certificate certificate) {
        cert = certificate;
    }

    public Container getContainer() {
        return container;
    }

    static {
        // Runs once at class load, so the provider name used by the parse methods can be resolved
        // before any certificate is built.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Leaves both fields null, so parse or setX509Certificate must be called before any method
     * that reads the certificate.
     */
    public CertImp() {
        container = null;
        cert = null;
    }

    /**
     * Stores both references as given, with no parsing and no check that the certificate matches
     * the container's key.
     */
    public CertImp(Container container, X509Certificate cert) {
        this.container = container;
        this.cert = cert;
    }

    /**
     * The string must be base64 of the DER bytes; any decode or parse failure comes back as
     * CertException.
     */
    public CertImp(
        String b64Cert
    ) throws CertException {
        container = null;
        parse(b64Cert);
    }

    public CertImp(
        byte[] baCert
    ) throws CertException {
        container = null;
        parse(baCert);
    }

    public CertImp(
        Container container,
        byte[] baCert
    ) throws CertException {
        this.container = container;
        parse(baCert);
    }

    public CertImp(
        InputStream in
    ) throws CertException {
        container = null;
        parse(in);
    }

    /**
     * Reads one certificate from the stream and does not close it; closing stays with the caller.
     */
    public void parse(InputStream in) throws CertException {
        try {
            CertificateFactory certFact = CertificateFactory.getInstance(
                "X.509",
                BouncyCastleProvider.PROVIDER_NAME
            );

            cert = (X509Certificate)certFact.generateCertificate(in);
        } catch (Exception e) {
            throw new CertException(e);
        }
    }

    /**
     * Every failure, including a null array or bytes that are not a certificate, is wrapped in
     * CertException.
     */
    public void parse(byte[] baCert) throws CertException {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(baCert);

            CertificateFactory certFact = CertificateFactory.getInstance(
                "X.509",
                BouncyCastleProvider.PROVIDER_NAME
            );

            cert = (X509Certificate)certFact.generateCertificate(in);

            // Closing a ByteArrayInputStream releases nothing; it is skipped when parsing throws,
            // which has no effect.
            in.close();
        } catch (Exception e) {
            throw new CertException(e);
        }
    }

    /**
     * The parameter hides the field, so the result is assigned through this.cert.
     */
    public void parse(String cert) throws CertException {
        try {
            // Uses the platform default charset, which is enough because base64 text is plain
            // ASCII.
            byte[] baCert = cert.getBytes();
            
            // The decoder takes the text with or without line breaks, so it also accepts output
            // from getPubKeyB64-style wrapped encoding.
            baCert = Base64.decode(baCert, Base64.DEFAULT);
            
            ByteArrayInputStream in = new ByteArrayInputStream(baCert);

            CertificateFactory certFact = CertificateFactory.getInstance(
                "X.509",
                BouncyCastleProvider.PROVIDER_NAME
            );

            this.cert = (X509Certificate)certFact.generateCertificate(in);

            in.close();
        } catch (Exception e) {
            throw new CertException(e);
        }
    }

    /**
     * Encodes the DER form with NO_WRAP, giving one line with no newlines that the string
     * constructor can read back.
     */
    public String getCertB64() throws CertException {
        try {
            return new String(Base64.encode(cert.getEncoded(), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new CertException(e);
        }
    }

    /**
     * Key usage bit 0 is digitalSignature; a certificate with no key usage extension gives null
     * and is reported as not a signing certificate.
     */
    public boolean isSignCert() {
        boolean[] boArray = cert.getKeyUsage();

        return boArray != null && boArray[0];
    }

    /**
     * Bit 3 is dataEncipherment, so a certificate that only sets keyEncipherment (bit 2) returns
     * false here.
     */
    public boolean isEncryptCert() {
        boolean[] boArray = cert.getKeyUsage();

        return boArray != null && boArray[3];
    }

    public DN getSubjectDN() {
        return new DN(cert.getSubjectDN().toString());
    }

    public DN getIssuerDN() {
        return new DN(cert.getIssuerDN().toString());
    }

    /**
     * Builds year-month-day from the deprecated Date fields in the default time zone, without zero
     * padding.
     */
    public String getNotBeforeDateString() {
        Date date = cert.getNotBefore();

        // Example: a date of 5 March 2021 gives 121+1900, 2+1, 5, which becomes "2021-3-5".
        return  "" +
                (date.getYear() + 1900) + "-" +
                (date.getMonth() + 1) + "-" +
                (date.getDate())
                ;
    }

    public String getNotAfterDateString() {
        Date date = cert.getNotAfter();

        return  "" +
                (date.getYear() + 1900) + "-" +
                (date.getMonth() + 1) + "-" +
                (date.getDate())
                ;
    }
    
    public int getVersion() {
        return cert.getVersion();
    }
    
    public Date getNotBefore() {
        return cert.getNotBefore();
    }
    
    public Date getNotAfter() {
        return cert.getNotAfter();
    }
    
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }
    
    public String getSubject() {
        return cert.getSubjectDN().toString();
    }
    
    public String getSubjectItem(int oidType, int index) {
        return getSubjectDN().getItem(oidType, index);
    }
    
    public String getSubjectItem(String oidString, int index) {
        return getSubjectDN().getItem(oidString, index);
    }

    public String getIssuer() {
        return cert.getIssuerDN().toString();
    }
    
    public String getIssuerItem(int oidType, int index) {
        return getIssuerDN().getItem(oidType, index);
    }
    
    public String getIssuerItem(String oidString, int index) {
        return getIssuerDN().getItem(oidString, index);
    }
    
    public String getSubjectSameWithSignCtrl() {
        return getSubjectDN().toStringSameWithSignCtrl();
    }
    
    public String getIssuerSameWithSignCtrl() {
        return getIssuerDN().toStringSameWithSignCtrl();
    }
    
    /**
     * DEFAULT flags insert line breaks into longer output, unlike getCertB64, so callers comparing
     * strings must account for them.
     */
    public String getPubKeyB64() {
        return new String(Base64.encode(cert.getPublicKey().getEncoded(), Base64.DEFAULT));
    }

    /**
     * Returns a display label; keys of any other type give an empty string.
     */
    public String getPubKeyType() {
        PublicKey pubKey = cert.getPublicKey();

        if (pubKey instanceof JCERSAPublicKey) {
            JCERSAPublicKey rsaPubKey = (JCERSAPublicKey)pubKey;

            BigInteger bigInteger = rsaPubKey.getModulus();
            // The length of the binary string of a positive modulus equals its bit length; a
            // 2048-bit modulus gives "RSA 2048位".
            int len = bigInteger.toString(2).length();

            return "RSA " + len + "位";
        } else if (pubKey instanceof JCEECPublicKey){
            return "SM2 ";
        } else {
            return "";
        }
    }

    /**
     * Returns true only when this certificate's signature checks out against the other
     * certificate's public key; any exception, including a null argument, yields false.
     */
    public boolean verify(Cert cert) {
        try {
            // Only the signature is checked here; validity dates and issuer names are not
            // compared.
            this.cert.verify(cert.getX509Certificate().getPublicKey());
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Builds a verifier from this certificate alone, so it works without a container.
     */
    public Verifier createExtVerifier(String sigAlg) throws VerifyException {
        try {
            // The SM3WithSM2 name is requested from the provider named "BC2"; every other name
            // uses the default provider lookup.
            if ("SM3WithSM2".equals(sigAlg)) {
                Signature signature = Signature.getInstance("SM3WithSM2", "BC2");
                
                signature.initVerify(cert);
                
                return new JceVerifier(signature);
            } else {
                Signature signature = Signature.getInstance(sigAlg);
                
                signature.initVerify(cert);

                return new JceVerifier(signature);
            }
        } catch(Exception e) {
            throw new VerifyException(e);
        }
    }

    /**
     * Each createSigner overload only checks that a container is attached and passes its arguments
     * on, so login prompts and device errors come from the container.
     */
    public Signer createSigner(
        String sigAlg
    ) throws SignException, CertDetachedContainerException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        if (container == null) {
            throw new CertDetachedContainerException();
        } else {
            return container.createSigner(sigAlg);
        }
    }

    public Signer createSigner(
        String sigAlg,
        android.content.Context context
    ) throws SignException, CertDetachedContainerException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        if (container == null) {
            throw new CertDetachedContainerException();
        } else {
            return container.createSigner(sigAlg, context);
        }
    }

    public Signer createSigner(
        String sigAlg,
        ContainerBase.LoginResultListener resultListener
    ) throws SignException, CertDetachedContainerException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        if (container == null) {
            throw new CertDetachedContainerException();
        } else {
            return container.createSigner(sigAlg, resultListener);
        }
    }

    /**
     * Chooses the algorithm from the container type: "RSA" maps to SHA1WithRSA and "SM2" to
     * SM3WithSM2.
     */
    public Signer createSigner(
    ) throws SignException, CertDetachedContainerException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        if (container == null) {
            throw new CertDetachedContainerException();
        }

        if (container.getType().equals("RSA")) {
            return container.createSigner("SHA1WithRSA");
        } else if(container.getType().equals("SM2")) {
            return container.createSigner("SM3WithSM2");
        } else {
            // Any other container type has no default algorithm, so signing is refused.
            throw new SignException();
        }
    }

    /**
     * The same detached-container rule as the signers holds for each createAsymCrypter overload;
     * isEncrypt is passed through unchanged.
     */
    public AsymCrypter createAsymCrypter(
        boolean isEncrypt
    ) throws AsymCryptException, CertDetachedContainerException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        if (container == null) {
            throw new CertDetachedContainerException();
        } else {
            return container.createAsymCrypter(isEncrypt);
        }
    }

    public AsymCrypter createAsymCrypter(
        boolean isEncrypt,
        android.content.Context context
    ) throws AsymCryptException, CertDetachedContainerException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        if (container == null) {
            throw new CertDetachedContainerException();
        } else {
            return container.createAsymCrypter(isEncrypt, context);
        }
    }

    public AsymCrypter createAsymCrypter(
        boolean isEncrypt,
        ContainerBase.LoginResultListener resultListener
    ) throws AsymCryptException, CertDetachedContainerException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        if (container == null) {
            throw new CertDetachedContainerException();
        } else {
            return container.createAsymCrypter(isEncrypt, resultListener);
        }
    }

    /**
     * Encrypts with the certificate's public key, so no container or login is needed.
     */
    public AsymCrypter createExtEnAsymCrypter() throws AsymCryptException {
        try {
            // The SM2 branch uses the "BC2" provider; every non-SM2 key, RSA or not, falls to
            // PKCS#1 v1.5 RSA.
            if (isSM2Cert()) {
                Cipher cipher = Cipher.getInstance("SM2", "BC2");
                
                cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());

                return new JceAsymCrypter(cipher);
            } else {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");

                cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());

                return new JceAsymCrypter(cipher);
            }
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    /**
     * Same cipher choice as createExtEnAsymCrypter, but it encrypts src in one doFinal call and
     * returns the ciphertext.
     */
    public byte[] extAsymEnCrypt(byte[] src) throws AsymCryptException {
        try {
            if (isSM2Cert()) {
                Cipher cipher = Cipher.getInstance("SM2", "BC2");

                cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
                
                return cipher.doFinal(src);
            } else {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");

                cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());

                return cipher.doFinal(src);
            }
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    /**
     * Builds a new verifier for each call; an unknown algorithm or unusable key comes back as
     * VerifyException.
     */
    public boolean verifySignature(
        String sigAlg,
        byte[] sourceData,
        byte[] signatureData
    ) throws VerifyException {
        return createExtVerifier(sigAlg).verify(sourceData, signatureData);
    }

    /**
     * Needs an attached container, since createSigner(sigAlg) throws when the certificate is
     * detached.
     */
    public byte[] sign(
        String sigAlg,
        byte[] sourceData
    ) throws SignException, CertDetachedContainerException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        return createSigner(sigAlg).sign(sourceData);
    }
    
    /**
     * Uses the container-type default algorithm chosen by the no-argument createSigner.
     */
    public byte[] sign(
        byte[] sourceData
    ) throws SignException, CertDetachedContainerException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        return createSigner().sign(sourceData);
    }

    /**
     * Encryption and decryption take different routes: encryption uses the certificate's public
     * key locally, while decryption needs the container's private key.
     */
    public byte[] crypt(
        boolean isEncrypt,
        byte[] sourceData
    ) throws AsymCryptException, CertDetachedContainerException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        // With isEncrypt false, a detached certificate throws CertDetachedContainerException,
        // while encryption still succeeds.
        if (isEncrypt) {
            return createExtEnAsymCrypter().crypt(sourceData);
        } else {
            return createAsymCrypter(false).crypt(sourceData);
        }
    }
    
    /**
     * True only for a public key whose algorithm name is exactly "RSA".
     */
    public boolean isRSACert() {
        String algorithm = cert.getPublicKey().getAlgorithm();
        
        return algorithm.equals("RSA");
    }
    
    /**
     * Elliptic-curve keys may report either of these two algorithm names depending on the
     * provider, so both are accepted as SM2.
     */
    public boolean isSM2Cert() {
        String algorithm = cert.getPublicKey().getAlgorithm();
        
        return algorithm.equals("1.2.840.10045.2.1") || algorithm.equals("EC");
    }
}
