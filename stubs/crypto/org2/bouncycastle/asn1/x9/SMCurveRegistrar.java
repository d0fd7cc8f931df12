// Stand-in: adds the SM2 curve of com.tellafen.ext.asn1.SMNamedCurves to BouncyCastle 1.46's
// X962NamedCurves table (through its package-private defineCurve), so that BouncyCastle knows the
// curve OID 1.2.156.10197.1.301 when it reads an SM2 key or certificate. Called once by the "BC2"
// provider stand-in.
package org2.bouncycastle.asn1.x9;

import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;

public class SMCurveRegistrar {
    private static boolean done;

    public static synchronized void register() {
        if (done) {
            return;
        }
        done = true;
        X962NamedCurves.defineCurve("sm2p256v1", SMObjectIdentifiers.SM2, new X9ECParametersHolder() {
            protected X9ECParameters createParameters() {
                return SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
            }
        });
    }
}
