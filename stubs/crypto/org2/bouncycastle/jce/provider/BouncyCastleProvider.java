// Stand-in for the provider class the code constructs, org2.bouncycastle.jce.provider.BouncyCastleProvider:
// a JCA provider named "BC2" that holds every entry of the relocated stock BouncyCastle 1.46
// provider (StockProvider) plus the SM2/SM3/SM4 entries of com.tellafen.ext.ExtRegister.extMap(),
// and makes BouncyCastle know the SM2 curve. BouncyCastle's own classes look their provider up by
// StockProvider.PROVIDER_NAME, which is pointed at "BC2" too.
package org2.bouncycastle.jce.provider;

import com.tellafen.ext.ExtRegister;

import java.security.Provider;
import java.util.Map;

import org2.bouncycastle.asn1.x9.SMCurveRegistrar;

public final class BouncyCastleProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public static String PROVIDER_NAME = "BC2";

    public BouncyCastleProvider() {
        super(PROVIDER_NAME, 1.46, "BouncyCastle Security Provider v1.46 with SM2/SM3/SM4");
        StockProvider.PROVIDER_NAME = PROVIDER_NAME;
        SMCurveRegistrar.register();
        for (Map.Entry<Object, Object> e : new StockProvider().entrySet()) {
            if (!e.getKey().toString().startsWith("Provider.")) {
                put(e.getKey(), e.getValue());
            }
        }
        putAll(ExtRegister.extMap());
    }
}
