// Stand-in for the IAIK PKCS#11 wrapper data object (iaik.pkcs.pkcs11.objects.Data): CKA_VALUE bytes under a label.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Data extends Object {
    protected ByteArrayAttribute value_;

    public Data() {
        objectClass_.setLongValue(PKCS11Constants.CKO_DATA);
    }

    protected Data(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
    }

    /**
     * Only CKA_VALUE is kept, without IAIK's application and object ID attributes.
     */
    protected void allocateAttributes() {
        super.allocateAttributes();
        value_ = bytes(PKCS11Constants.CKA_VALUE);
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }
}
