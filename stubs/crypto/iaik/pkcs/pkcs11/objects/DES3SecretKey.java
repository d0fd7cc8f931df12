// Stand-in for the IAIK PKCS#11 wrapper triple DES key (iaik.pkcs.pkcs11.objects.DES3SecretKey): CKA_VALUE.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class DES3SecretKey extends SecretKey {
    protected ByteArrayAttribute value_;

    public DES3SecretKey() {
        keyType_.setLongValue(PKCS11Constants.CKK_DES3);
    }

    protected DES3SecretKey(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
    }

    protected void allocateAttributes() {
        super.allocateAttributes();
        value_ = bytes(PKCS11Constants.CKA_VALUE);
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }
}
