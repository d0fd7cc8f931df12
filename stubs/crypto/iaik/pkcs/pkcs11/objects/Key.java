// Stand-in for the IAIK PKCS#11 wrapper key (iaik.pkcs.pkcs11.objects.Key): key type and ID.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Key extends Object {
    protected LongAttribute keyType_;
    protected ByteArrayAttribute id_;

    public Key() {
    }

    protected Key(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
    }

    /**
     * No start or end date, derive or local attributes here, unlike the library's Key.
     */
    protected void allocateAttributes() {
        super.allocateAttributes();
        keyType_ = number(PKCS11Constants.CKA_KEY_TYPE);
        id_ = bytes(PKCS11Constants.CKA_ID);
    }

    public LongAttribute getKeyType() {
        return keyType_;
    }

    public ByteArrayAttribute getId() {
        return id_;
    }
}
