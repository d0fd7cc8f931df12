/*
 * Holds the ASN.1 object identifiers used as alias keys when algorithms are registered, each built
 * by appending one arc to a parent identifier with branch. The sign, key exchange and encrypt
 * identifiers sit under SM2, and the HEBCA ones under HEBCASM4CBC.
 */
package com.tellafen.ext.asn1;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;

public class SMObjectIdentifiers {
    /**
     * Package-private base: static fields initialise in text order, so this is set before the
     * branch calls below read it.
     */
    static final ASN1ObjectIdentifier SMAlg = new ASN1ObjectIdentifier("1.2.156.10197.1");

    /*!< SM2公钥算法oid */
    public static final ASN1ObjectIdentifier SM2 = SMAlg.branch("301");
    /*!< SM2签名算法oid */
    public static final ASN1ObjectIdentifier SM2Sign = SM2.branch("1");
    /*!< SM2密钥交换算法oid */
    public static final ASN1ObjectIdentifier SM2KeyExChange = SM2.branch("2");
    /*!< SM2加密算法oid */
    public static final ASN1ObjectIdentifier SM2Encrypt = SM2.branch("3");

    /*!< SM3算法oid */
    public static final ASN1ObjectIdentifier SM3 = SMAlg.branch("401");
    /*!< SM4算法oid */
    public static final ASN1ObjectIdentifier SM4 = SMAlg.branch("104");
    /**
     * Separate root: HEBCASM1, HEBCASM4CBCSOFT and HEBCASM4CBCDEVICE become 1.2.156.112586.3.1, .2
     * and .3.
     */
    public static final ASN1ObjectIdentifier HEBCASM4CBC = new ASN1ObjectIdentifier("1.2.156.112586.3");
    public static final ASN1ObjectIdentifier HEBCASM1 = HEBCASM4CBC.branch("1");
    public static final ASN1ObjectIdentifier HEBCASM4CBCSOFT = HEBCASM4CBC.branch("2");
    public static final ASN1ObjectIdentifier HEBCASM4CBCDEVICE = HEBCASM4CBC.branch("3");
    /*!< SM3WithSM2算法oid */
    public static final ASN1ObjectIdentifier SM3WithSM2 = SMAlg.branch("501");
}
