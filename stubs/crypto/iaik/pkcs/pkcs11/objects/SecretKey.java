// Stand-in for the IAIK PKCS#11 wrapper secret key (iaik.pkcs.pkcs11.objects.SecretKey).
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class SecretKey extends Key {
    protected BooleanAttribute encrypt_;
    protected BooleanAttribute decrypt_;
    protected BooleanAttribute sensitive_;
    protected BooleanAttribute extractable_;

    public SecretKey() {
        objectClass_.setLongValue(PKCS11Constants.CKO_SECRET_KEY);
    }

    protected SecretKey(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
    }

    /**
     * Unlike the library's SecretKey, no sign, verify, wrap or unwrap flags are allocated, so
     * templates cannot set them.
     */
    protected void allocateAttributes() {
        super.allocateAttributes();
        encrypt_ = bool(PKCS11Constants.CKA_ENCRYPT);
        decrypt_ = bool(PKCS11Constants.CKA_DECRYPT);
        sensitive_ = bool(PKCS11Constants.CKA_SENSITIVE);
        extractable_ = bool(PKCS11Constants.CKA_EXTRACTABLE);
    }

    public BooleanAttribute getEncrypt() {
        return encrypt_;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt_;
    }

    public BooleanAttribute getSensitive() {
        return sensitive_;
    }

    public BooleanAttribute getExtractable() {
        return extractable_;
    }
}
