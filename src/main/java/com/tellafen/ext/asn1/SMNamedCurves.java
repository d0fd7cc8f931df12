/*
 * Returns the SM2 domain parameters for the SM2 object identifier and null for any other OID. They
 * are built on the first matching call and cached in a static field. The method is synchronized,
 * so concurrent first calls build them once and every later caller gets the same object.
 */
package com.tellafen.ext.asn1;

import java.math.BigInteger;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.x9.X9ECParameters;
import org2.bouncycastle.math.ec.ECCurve;
import org2.bouncycastle.util.encoders.Hex;

/**
 * The SM2 recommended curve of GB/T 32918.5 (256-bit prime field, cofactor 1), looked up by its OID.
 */
public class SMNamedCurves {
    private static X9ECParameters sm2;

    public static synchronized X9ECParameters GetByOid(ASN1ObjectIdentifier oid) {
        if (!SMObjectIdentifiers.SM2.equals(oid)) {
            return null;
        }
        if (sm2 == null) {
            // Each constant is big-endian hex read as an unsigned magnitude, so a set top bit
            // never makes the value negative.
            BigInteger p = fromHex("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF");
            BigInteger a = fromHex("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC");
            BigInteger b = fromHex("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93");
            BigInteger n = fromHex("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123");
            BigInteger gx = fromHex("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7");
            BigInteger gy = fromHex("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0");
            ECCurve curve = new ECCurve.Fp(p, a, b);
            // The generator is created from its affine coordinates with point compression off, and
            // no seed is recorded.
            sm2 = new X9ECParameters(curve, curve.createPoint(gx, gy, false), n, BigInteger.ONE, null);
        }
        return sm2;
    }

    private static BigInteger fromHex(String hex) {
        return new BigInteger(1, Hex.decode(hex));
    }
}
