/*
 * Generates SM2 key pairs through the inherited EC generator under the name SM2. It also offers
 * static helpers that turn raw numbers into key specs. Each helper looks up the curve from
 * SMNamedCurves by the SM2 OID. Both key specs carry the domain parameters built by
 * GetParameterSpec, so keys made from them share one curve, base point and order.
 */
package com.tellafen.ext.crypto.sm2;

import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.constants.ParamConstants;

import java.math.BigInteger;

import org2.bouncycastle.asn1.x9.X9ECParameters;
import org2.bouncycastle.jce.provider.asymmetric.ec.KeyPairGenerator;
import org2.bouncycastle.jce.spec.ECParameterSpec;
import org2.bouncycastle.jce.spec.ECPrivateKeySpec;
import org2.bouncycastle.jce.spec.ECPublicKeySpec;
import org2.bouncycastle.math.ec.ECFieldElement;
import org2.bouncycastle.math.ec.ECPoint;

public class SM2KeyPairGenerator extends KeyPairGenerator.EC {
    public SM2KeyPairGenerator() {
        super(ParamConstants.SM2);
    }

    /**
     * Builds the spec from the curve, base point G and order N only; no cofactor or seed is
     * passed.
     */
    public static ECParameterSpec GetParameterSpec() {
        final X9ECParameters x9ECParameters = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
        final ECParameterSpec ecParameterSpec = new ECParameterSpec(x9ECParameters.getCurve(), x9ECParameters.getG(), x9ECParameters.getN());
        return ecParameterSpec;
    }

    /**
     * Maps each coordinate into the curve's field and joins them as an ECPoint.Fp, so the curve
     * must be over a prime field.
     */
    public static ECPublicKeySpec CreatePublicKeySpec(BigInteger affineX, BigInteger affineY) {
        final X9ECParameters x9ECParameters = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);

        final ECFieldElement x = x9ECParameters.getCurve().fromBigInteger(affineX);
        final ECFieldElement y = x9ECParameters.getCurve().fromBigInteger(affineY);
        final ECPoint P = new ECPoint.Fp(x9ECParameters.getCurve(), x, y);

        return new ECPublicKeySpec(P, GetParameterSpec());
    }

    /**
     * Wraps the scalar d as given with the shared SM2 parameters.
     */
    public static ECPrivateKeySpec CreatePrivateKeySpec(BigInteger d) {
        final X9ECParameters x9ECParameters = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
        return new ECPrivateKeySpec(d, GetParameterSpec());
    }
}
