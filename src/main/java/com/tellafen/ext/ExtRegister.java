/*
 * Builds the table of provider property entries that map security-service keys to implementation
 * class names, and alias keys to those names. Each call returns a new HashMap, so a caller can
 * merge or change it without affecting other calls. A "Type.Name" key gives the class to load, and
 * an "Alg.Alias.Type.X" key sends lookups of X to Name. An alias therefore resolves only if its
 * target matches a "Type.Name" key of the same type.
 */
package com.tellafen.ext;

import com.tellafen.ext.asn1.SMObjectIdentifiers;

import java.util.HashMap;
import java.util.Map;

import org2.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public final class ExtRegister {
    public static final Map<String, String> extMap() {
        Map<String, String> extMap = new HashMap<>();

        // SM3
        extMap.put("MessageDigest.SM3", "com.tellafen.ext.digest.sm3.SM3Digest");
        // Concatenating an ASN1ObjectIdentifier appends its dotted form, so this key is
        // Alg.Alias.MessageDigest.1.2.156.10197.1.401 and SM3 can be requested by OID.
        extMap.put("Alg.Alias.MessageDigest." + SMObjectIdentifiers.SM3, "SM3");

        // SM3WithSM2
        extMap.put("Signature.SM3WithSM2", "com.tellafen.ext.signature.sm2.SM3WithSM2Signature");
        extMap.put("Alg.Alias.Signature." + SMObjectIdentifiers.SM3WithSM2, "SM3WithSM2");
        extMap.put("Alg.Alias.Signature.SM3WithSM2", "SM3WithSM2");

        // SM4
        extMap.put("Cipher.SM4", "com.tellafen.ext.crypto.sm4.SM4CBCCipher");
        extMap.put("Alg.Alias.Cipher." + SMObjectIdentifiers.SM4, "SM4");
        extMap.put("KeyGenerator.SM4", "com.tellafen.ext.crypto.sm4.SM4KeyGeneratorSpi");
        extMap.put("Alg.Alias.KeyGenerator." + SMObjectIdentifiers.SM4, "SM4");
        extMap.put("AlgorithmParameters.SM4", "com.tellafen.ext.crypto.sm4.SM4AlgorithmParametersSpi");
        extMap.put("Alg.Alias.AlgorithmParameters." + SMObjectIdentifiers.SM4, "SM4");
        extMap.put("AlgorithmParameterGenerator.SM4", "com.tellafen.ext.crypto.sm4.SM4AlgorithmParameterGeneratorSpi");
        extMap.put("Alg.Alias.AlgorithmParameterGenerator." + SMObjectIdentifiers.SM4, "SM4");

        // The HEBCASM4CBCSOFT and HEBCASM4CBCDEVICE OIDs resolve to the same SM4 cipher, key
        // generator and parameter classes as the SM4 OID; HEBCASM1 gets no alias here.
        extMap.put("Alg.Alias.Cipher." + SMObjectIdentifiers.HEBCASM4CBCSOFT, "SM4");
        extMap.put("Alg.Alias.Cipher." + SMObjectIdentifiers.HEBCASM4CBCDEVICE, "SM4");
        extMap.put("Alg.Alias.KeyGenerator." + SMObjectIdentifiers.HEBCASM4CBCSOFT, "SM4");
        extMap.put("Alg.Alias.KeyGenerator." + SMObjectIdentifiers.HEBCASM4CBCDEVICE, "SM4");
        extMap.put("Alg.Alias.AlgorithmParameters." + SMObjectIdentifiers.HEBCASM4CBCSOFT, "SM4");
        extMap.put("Alg.Alias.AlgorithmParameterGenerator." + SMObjectIdentifiers.HEBCASM4CBCSOFT, "SM4");
        extMap.put("Alg.Alias.AlgorithmParameters." + SMObjectIdentifiers.HEBCASM4CBCDEVICE, "SM4");
        extMap.put("Alg.Alias.AlgorithmParameterGenerator." + SMObjectIdentifiers.HEBCASM4CBCDEVICE, "SM4");

        // SM2
        extMap.put("Cipher.SM2", "com.tellafen.ext.crypto.sm2.SM2Cipher");
        extMap.put("Alg.Alias.Cipher." + SMObjectIdentifiers.SM2, "SM2");
        // This KeyPairGenerator entry names a key pair generator class, so it is reached through the
        // KeyPairGenerator type.
        extMap.put("KeyPairGenerator.SM2", "com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator");
        extMap.put("Alg.Alias.KeyPairGenerator." + SMObjectIdentifiers.SM2, "SM2");

        // A Cipher lookup by the X9 EC public key OID resolves to SM2Cipher.
        extMap.put("Alg.Alias.Cipher." + X9ObjectIdentifiers.id_ecPublicKey, "SM2");
        return extMap;
    }
}
