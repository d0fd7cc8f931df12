/*
 * Declares one operation that builds a SignerInfo from a content type, a digest algorithm and a
 * digest the caller has already calculated.
 */
package org2.bouncycastle.cms;

import org2.bouncycastle.asn1.DERObjectIdentifier;
import org2.bouncycastle.asn1.cms.SignerInfo;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;

interface SignerIntInfoGenerator {
    SignerInfo generate(DERObjectIdentifier contentType, AlgorithmIdentifier digestAlgorithm, byte[] calculatedDigest)
            throws CMSStreamException;
}
