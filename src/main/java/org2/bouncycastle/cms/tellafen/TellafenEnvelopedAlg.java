/*
 * Maps between two content-encryption names, DES_EDE3_CBC and SM4, their CMS algorithm OIDs and
 * the cipher names passed to crypto engines. Each lookup compares fixed values and throws an
 * exception for unknown input instead of returning null.
 */
package org2.bouncycastle.cms.tellafen;

import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.exception.NoSuchAlgException;

import java.security.NoSuchAlgorithmException;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.cms.CMSAlgorithm;
import org2.bouncycastle.cms.CMSException;

public class TellafenEnvelopedAlg {
    public static final String DES_EDE3_CBC = "DES_EDE3_CBC";

    public static final String SM4 = "SM4";

    /**
     * Returns true for any name other than the two constants, so DES_EDE3_CBC and SM4 both give
     * false. A null alg throws NullPointerException.
     */
    public static final boolean isDeviceAlg(String alg) {
        if (!alg.equals(DES_EDE3_CBC) && !alg.equals(SM4)) {
            return true;
        }
        return false;
    }

    public static final boolean isSM4Alg(String alg) {
        if (alg.equals(SM4)) {
            return true;
        }
        return false;
    }

    /**
     * Also accepts the JCE transformation string for triple DES. SM4 maps to the HEBCASM4CBCSOFT
     * OID, not to SMObjectIdentifiers.SM4.
     */
    public static ASN1ObjectIdentifier getCMSAlgOID(String alg) throws NoSuchAlgorithmException {
        if (alg.equals(DES_EDE3_CBC)) {
            return CMSAlgorithm.DES_EDE3_CBC;
        } else if (alg.equals("DESede/CBC/PKCS5Padding")) {
            return CMSAlgorithm.DES_EDE3_CBC;
        } else if (alg.equals(SM4)) {
            return SMObjectIdentifiers.HEBCASM4CBCSOFT;
        } else {
            throw new NoSuchAlgorithmException("no such Encryption alg:" + alg);
        }
    }

    /**
     * Compares dotted OID strings, so the plain, soft and device SM4 OIDs all become the single
     * SM4 name. Any other OID raises NoSuchAlgException, which carries the OID.
     */
    public static String getAlgByCMSAlgOID(ASN1ObjectIdentifier algOID) throws NoSuchAlgorithmException {
        if (algOID.getId().equals(CMSAlgorithm.DES_EDE3_CBC.getId())) {
            return DES_EDE3_CBC;
        } else if (algOID.getId().equals(SMObjectIdentifiers.SM4.toString())
                || algOID.getId().equals(SMObjectIdentifiers.HEBCASM4CBCSOFT.toString())
                || algOID.getId().equals(SMObjectIdentifiers.HEBCASM4CBCDEVICE.toString())) {
            return SM4;
        } else {
            throw new NoSuchAlgException("no such Encryption alg:" + algOID.getId(),
                    algOID.getId());
        }
    }

    /**
     * Only DES_EDE3_CBC has a transformation here, so SM4 is rejected with
     * NoSuchAlgorithmException.
     */
    public static String getSymCrypterAlg(String alg) throws NoSuchAlgorithmException {
        if (alg.equals(DES_EDE3_CBC)) {
            return "DESede/CBC/PKCS5Padding";
        } else {
            throw new NoSuchAlgorithmException("no such Encryption alg:" + alg);
        }
    }

    /**
     * Matches OID objects rather than names. Only the triple-DES OID and SMObjectIdentifiers.SM4
     * are accepted, and any other OID, HEBCASM4CBCSOFT included, raises CMSException.
     */
    public static String getSymCrypterAlg(AlgorithmIdentifier algorithmIdentifier)
            throws CMSException {
        if (algorithmIdentifier.getAlgorithm().equals(CMSAlgorithm.DES_EDE3_CBC)) {
            return "DESede/CBC/PKCS5Padding";
        } else if (algorithmIdentifier.getAlgorithm().equals(SMObjectIdentifiers.SM4)) {
            return "SM4";
        } else {
            throw new CMSException("not support content encrypt alg");
        }
    }
}
