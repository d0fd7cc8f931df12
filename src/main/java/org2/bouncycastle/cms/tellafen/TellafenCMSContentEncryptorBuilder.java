/*
 * Builds CMS content encryptors whose bulk encryption runs on a device rather than in software.
 * build() creates an inner OutputEncryptor that, during construction, generates a symmetric key on
 * the device, binds a crypter to that key and records the algorithm identifier. After that, its
 * three interface methods just hand out this shared state: the identifier, a stream wrapping the
 * crypter, and the key.
 */
package org2.bouncycastle.cms.tellafen;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.imp.SymCrypterBase;
import com.tellafen.crypto.util.SymCrypterOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AlgorithmParameters;

import org2.bouncycastle.asn1.ASN1Object;
import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.operator.GenericKey;
import org2.bouncycastle.operator.OutputEncryptor;

public class TellafenCMSContentEncryptorBuilder {
    private Device device;
    private String alg;

    /**
     * sets the device and the content encryption algorithm
     */
    public TellafenCMSContentEncryptorBuilder(Device device, String alg) {
        this.device = device;
        this.alg = alg;
    }

    public OutputEncryptor build() throws CMSException {
        // Each call constructs a new encryptor, so each call generates a new device key.
        return new TellafenCMSOutputEncryptor(device, alg);
    }

    private class TellafenCMSOutputEncryptor implements OutputEncryptor {
        /**
         * Every generated key is requested under this one fixed name.
         */
        private static final String TEMP_PKCS7_SKEY_NAME = "pkcs7_enc_temp";
        private Device device;
        private String alg;
        private SKey key;
        private SymCrypter crypter;
        private AlgorithmIdentifier algorithmIdentifier;

        TellafenCMSOutputEncryptor(Device device, String alg) throws CMSException {
            this.device = device;
            this.alg = alg;
            try {
                // The key is generated first because createSymCrypter needs it, and getKey later
                // returns this same key.
                key = this.device.generateKey(TEMP_PKCS7_SKEY_NAME, alg);
                this.crypter = this.device.createSymCrypter(alg, true, key);

                /**
                 * 加密算法标识id映射, with the IV createSymCrypter gave the crypter (zero bytes) as its parameters
                 */
                algorithmIdentifier = new AlgorithmIdentifier(TellafenEnvelopedAlg.getCMSAlgOID(alg),
                        new DEROctetString(new byte[SymCrypterBase.getIvSize(alg)]));
            } catch (Exception e) {
                // Any failure, including an algorithm with no CMS OID mapping, becomes a
                // CMSException carrying only the message text, without the original exception as
                // its cause.
                throw new CMSException("create TellafenCMSOutputEncryptor failed:" + e.getMessage());
            }
        }

        /**
         * get metadata for the cipher algorithm used for the data encryption
         */
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return algorithmIdentifier;
        }

        /**
         * get the output stream that takes the plain text data to be encrypted.
         */
        public OutputStream getOutputStream(OutputStream dOut) {
            // Each call wraps the single shared crypter in a new stream that writes to dOut.
            return new SymCrypterOutputStream(dOut, crypter);
        }

        /**
         * get the key used to encrypt the data.
         */
        public GenericKey getKey() {
            // Wraps the value from key.getKey() in a GenericKey.
            return new GenericKey(key.getKey());
        }

        /**
         * Builds an identifier from JCA parameters, using DER NULL when params is null.
         */
        private AlgorithmIdentifier getAlgorithmIdentifier(ASN1ObjectIdentifier encOID,
                                                           AlgorithmParameters params) throws CMSException {
            ASN1Object asn1Params = null;

            if (params != null) {
                try {
                    // The ASN.1 encoding is parsed back into an ASN1Object so it can be placed in
                    // the parameters field.
                    asn1Params = ASN1Object.fromByteArray(params.getEncoded("ASN.1"));
                } catch (IOException e) {
                    throw new CMSException("cannot encode parameters: " + e.getMessage(), e);
                }
            } else {
                asn1Params = DERNull.INSTANCE;
            }

            return new AlgorithmIdentifier(encOID, asn1Params);
        }
    }
}
