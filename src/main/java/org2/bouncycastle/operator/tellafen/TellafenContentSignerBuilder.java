/*
 * The ContentSigner built here buffers what is written to its stream and hands the whole buffer to
 * the container's Signer when getSignature is called. Creation failures surface as
 * OperatorCreationException and signing failures as the unchecked RuntimeOperatorException. Both
 * carry CryptoException detail text when it is present.
 */
package org2.bouncycastle.operator.tellafen;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.ext.asn1.SMObjectIdentifiers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.operator.ContentSigner;
import org2.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org2.bouncycastle.operator.OperatorCreationException;
import org2.bouncycastle.operator.RuntimeOperatorException;

/**
 * Builds a ContentSigner that signs with the private key of a container (of a certificate) on its
 * device, through the container's Signer. The algorithm follows the key type: SHA1WithRSA for RSA,
 * SM3WithSM2 for SM2.
 */
public class TellafenContentSignerBuilder {

    public TellafenContentSignerBuilder() {
    }

    public ContentSigner build(Cert cert) throws OperatorCreationException {
        // A certificate with no container has no key to sign with, so building fails before any
        // signer is made.
        if (cert.getContainer() == null) {
            throw new OperatorCreationException("certificate has no container");
        }
        return build(cert.getContainer());
    }

    public ContentSigner build(Container container) throws OperatorCreationException {
        final AlgorithmIdentifier algorithmIdentifier;
        final Signer signer;
        try {
            // Any type other than TYPE_SM2, a null type included, takes the RSA branch.
            if (Container.TYPE_SM2.equals(container.getType())) {
                algorithmIdentifier = new AlgorithmIdentifier(SMObjectIdentifiers.SM3WithSM2);
                // The Signer is made here, once per build, and reused by getSignature.
                signer = container.createSigner("SM3WithSM2");
            } else {
                algorithmIdentifier = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1WithRSA");
                signer = container.createSigner("SHA1WithRSA");
            }
        } catch (Exception e) {
            throw new OperatorCreationException("create signer failed: " + message(e), e);
        }

        return new ContentSigner() {
            // The buffer is never reset, so getSignature signs every byte written since build; use
            // one ContentSigner per signature.
            private ByteArrayOutputStream stream = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithmIdentifier;
            }

            public OutputStream getOutputStream() {
                return stream;
            }

            public byte[] getSignature() {
                try {
                    return signer.sign(stream.toByteArray());
                } catch (Exception e) {
                    // getSignature cannot throw a checked exception, so failures are wrapped
                    // unchecked.
                    throw new RuntimeOperatorException("sign failed: " + message(e), e);
                }
            }
        };
    }

    private static String message(Exception e) {
        // CryptoException carries a detail beyond its message; other exceptions give getMessage,
        // which may be null.
        if (e instanceof CryptoException) {
            return ((CryptoException) e).getMessageAndDetail();
        }
        return e.getMessage();
    }
}
