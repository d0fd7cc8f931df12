// Stand-in for the IAIK PKCS#11 wrapper mechanism (iaik.pkcs.pkcs11.Mechanism, 1.2 API with static constants).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Mechanism {
    public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);
    public static final Mechanism RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RSA_PKCS);
    public static final Mechanism SHA1_RSA_PKCS = new Mechanism(PKCS11Constants.CKM_SHA1_RSA_PKCS);
    public static final Mechanism DES_KEY_GEN = new Mechanism(PKCS11Constants.CKM_DES_KEY_GEN);
    public static final Mechanism DES_ECB = new Mechanism(PKCS11Constants.CKM_DES_ECB);
    public static final Mechanism DES_CBC = new Mechanism(PKCS11Constants.CKM_DES_CBC);
    public static final Mechanism DES_CBC_PAD = new Mechanism(PKCS11Constants.CKM_DES_CBC_PAD);
    public static final Mechanism DES3_KEY_GEN = new Mechanism(PKCS11Constants.CKM_DES3_KEY_GEN);
    public static final Mechanism DES3_ECB = new Mechanism(PKCS11Constants.CKM_DES3_ECB);
    public static final Mechanism DES3_CBC = new Mechanism(PKCS11Constants.CKM_DES3_CBC);
    public static final Mechanism DES3_CBC_PAD = new Mechanism(PKCS11Constants.CKM_DES3_CBC_PAD);
    public static final Mechanism AES_KEY_GEN = new Mechanism(PKCS11Constants.CKM_AES_KEY_GEN);
    public static final Mechanism AES_ECB = new Mechanism(PKCS11Constants.CKM_AES_ECB);
    public static final Mechanism AES_CBC = new Mechanism(PKCS11Constants.CKM_AES_CBC);
    public static final Mechanism AES_CBC_PAD = new Mechanism(PKCS11Constants.CKM_AES_CBC_PAD);

    private final long code;
    private Parameters parameters;

    public Mechanism(long code) {
        this.code = code;
    }

    public long getMechanismCode() {
        return code;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }
}
