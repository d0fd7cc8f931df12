/*
 * Acts as a CMS key-transport recipient. It unwraps the content-encryption key with the asymmetric
 * crypter of a Container, reads an IV from the content algorithm parameters, and returns a
 * RecipientOperator whose InputDecryptor wraps the encrypted content stream. getRecipientOperator
 * drives the flow: it calls extractSecretKey first, then uses TellafenEnvelopedAlg to choose
 * between a JCE Cipher from the named provider and a device SymCrypter. Failures other than
 * NoSuchAlgException become CMSException carrying only the cause's message.
 */
package org2.bouncycastle.cms.tellafen;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.util.SymCrypterInputStream;
import com.tellafen.ext.exception.NoSuchAlgException;

import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org2.bouncycastle.asn1.ASN1Object;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.KeyTransRecipient;
import org2.bouncycastle.cms.RecipientOperator;
import org2.bouncycastle.operator.InputDecryptor;

/**
 * a key transport recipient that decrypts the content encryption key with the
 * private key of its container.
 */
public class TellafenKeyTransEnvelopedRecipient implements KeyTransRecipient {
    /**
     * Supplies both the key-unwrapping crypter and the device. Both constructors set it, and the
     * Cert constructor takes the certificate's container.
     */
    private Container container;

    /**
     * JCE provider name, used only by the Cipher branch.
     */
    private String providerName;
    /**
     * Fixed label under which the unwrapped key is imported into the device, so every call uses
     * the same name.
     */
    private static final String TEMP_PKCS7_SKEY_NAME = "pkcs7_enc_temp";

    /**
     * @param cert certificate whose container holds the private key used to decrypt this message.
     */
    public TellafenKeyTransEnvelopedRecipient(Cert cert, String providerName) {
        this.container = cert.getContainer();
        this.providerName = providerName;
    }

    public TellafenKeyTransEnvelopedRecipient(Container container, String providerName) {
        this.container = container;
        this.providerName = providerName;
    }

    /**
     * Ignores both algorithm identifiers and decrypts the encrypted key with the container's
     * asymmetric crypter created with flag false. Any failure becomes a CMSException holding only
     * the message, without the cause.
     */
    private byte[] extractSecretKey(AlgorithmIdentifier keyEncryptionAlgorithm,
            AlgorithmIdentifier encryptedKeyAlgorithm, byte[] encryptedEncodedKey) throws CMSException {
        try {
            return container.createAsymCrypter(false).crypt(encryptedEncodedKey);
        } catch (Exception e) {

            throw new CMSException(e.getMessage());
        }
    }

    public RecipientOperator getRecipientOperator(AlgorithmIdentifier keyEncryptionAlgorithm,
            final AlgorithmIdentifier encryptedKeyAlgorithm, byte[] encryptedEncodedKey)
            throws CMSException {
        try {
            byte[] secretKeyBuff = extractSecretKey(keyEncryptionAlgorithm, encryptedKeyAlgorithm,
                    encryptedEncodedKey);
            // Stays null unless the content algorithm is one of the listed OIDs and has non-NULL
            // parameters. A null value then reaches Cipher.init, or selects the crypter overload
            // without an IV.
            IvParameterSpec oaepSpec = null;

            //get iv
            if (encryptedKeyAlgorithm.getParameters() != null) {
                ASN1Object parameters = (ASN1Object) encryptedKeyAlgorithm.getParameters().getDERObject();

                String id = encryptedKeyAlgorithm.getAlgorithm().getId();

                // Only these OIDs are read for an IV; for any other algorithm the parameters are
                // not used.
                if (id.equals(CMSEnvelopedDataGenerator.DES_EDE3_CBC)
                        || id.equals("1.3.6.1.4.1.188.7.1.1.2")
                        || id.equals(CMSEnvelopedDataGenerator.AES128_CBC)
                        || id.equals(CMSEnvelopedDataGenerator.AES192_CBC)
                        || id.equals(CMSEnvelopedDataGenerator.AES256_CBC)) {
                    // An explicit ASN.1 NULL means no IV. Otherwise the parameters must parse as
                    // an OCTET STRING, and a parse failure lands in the generic catch as
                    // CMSException.
                    if (!(parameters instanceof DERNull)) {
                        oaepSpec = new IvParameterSpec(ASN1OctetString.getInstance(parameters).getOctets());
                    }
                }
            }

            // Turns the OID into DES_EDE3_CBC or SM4, or throws NoSuchAlgException. isDeviceAlg
            // gives false for both names it can return, so the Cipher branch below is taken.
            String oid = TellafenEnvelopedAlg.getAlgByCMSAlgOID(encryptedKeyAlgorithm.getAlgorithm());
            if (!TellafenEnvelopedAlg.isDeviceAlg(oid)) {
                // Looked up by the dotted OID string from providerName and initialised once, so
                // the returned stream decrypts with this single Cipher instance.
                final Cipher dataCipher = Cipher.getInstance(encryptedKeyAlgorithm.getAlgorithm().getId(), providerName);
                dataCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKeyBuff, ""), oaepSpec);
                return new RecipientOperator(new InputDecryptor() {

                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return encryptedKeyAlgorithm;
                    }

                    public InputStream getInputStream(InputStream dataIn) {
                        return new CipherInputStream(dataIn, dataCipher);
                    }
                });
            } else {
                // Imports the raw unwrapped key into the device under the fixed label. The cipher
                // name comes from getSymCrypterAlg(AlgorithmIdentifier), which throws CMSException
                // for OIDs it does not map.
                SKey ump_key = container.getDevice().importKey(TEMP_PKCS7_SKEY_NAME,
                        TellafenEnvelopedAlg.getSymCrypterAlg(encryptedKeyAlgorithm), secretKeyBuff);
                final SymCrypter crypter;
                // Uses the IV-taking overload only when the parameters supplied an IV.
                if (oaepSpec != null) {
                    crypter = container.getDevice()
                            .createSymCrypter(TellafenEnvelopedAlg.getSymCrypterAlg(encryptedKeyAlgorithm), false, ump_key,
                                    oaepSpec.getIV());
                } else {
                    crypter = container.getDevice()
                            .createSymCrypter(TellafenEnvelopedAlg.getSymCrypterAlg(encryptedKeyAlgorithm), false, ump_key);
                }

                return new RecipientOperator(new InputDecryptor() {

                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return encryptedKeyAlgorithm;
                    }

                    public InputStream getInputStream(InputStream dataIn) {
                        return new SymCrypterInputStream(dataIn, crypter);
                    }
                });
            }
        } catch (NoSuchAlgException e) {
            // Rethrown unchanged, so the caller still receives the unknown OID the exception
            // carries. Every other exception is wrapped as CMSException with only its message.
            throw e;
        } catch (Exception e) {
            throw new CMSException("create symCrypter error:" + e.getMessage());
        }
    }

}
