// Stand-in for the IAIK PKCS#11 wrapper private key (iaik.pkcs.pkcs11.objects.PrivateKey).
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class PrivateKey extends Key {
    protected ByteArrayAttribute subject_;
    protected BooleanAttribute sensitive_;
    protected BooleanAttribute decrypt_;
    protected BooleanAttribute sign_;
    protected BooleanAttribute signRecover_;
    protected BooleanAttribute unwrap_;
    protected BooleanAttribute extractable_;
    protected BooleanAttribute neverExtractable_;

    public PrivateKey() {
        objectClass_.setLongValue(PKCS11Constants.CKO_PRIVATE_KEY);
    }

    protected PrivateKey(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
    }

    /**
     * The library's PrivateKey also carries CKA_ALWAYS_SENSITIVE. This stub does not allocate it,
     * so it is neither read from the token nor settable in a template.
     */
    protected void allocateAttributes() {
        super.allocateAttributes();
        subject_ = bytes(PKCS11Constants.CKA_SUBJECT);
        sensitive_ = bool(PKCS11Constants.CKA_SENSITIVE);
        decrypt_ = bool(PKCS11Constants.CKA_DECRYPT);
        sign_ = bool(PKCS11Constants.CKA_SIGN);
        signRecover_ = bool(PKCS11Constants.CKA_SIGN_RECOVER);
        unwrap_ = bool(PKCS11Constants.CKA_UNWRAP);
        extractable_ = bool(PKCS11Constants.CKA_EXTRACTABLE);
        neverExtractable_ = bool(PKCS11Constants.CKA_NEVER_EXTRACTABLE);
    }

    public ByteArrayAttribute getSubject() {
        return subject_;
    }

    public BooleanAttribute getSensitive() {
        return sensitive_;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt_;
    }

    public BooleanAttribute getSign() {
        return sign_;
    }

    public BooleanAttribute getSignRecover() {
        return signRecover_;
    }

    public BooleanAttribute getUnwrap() {
        return unwrap_;
    }

    public BooleanAttribute getExtractable() {
        return extractable_;
    }

    public BooleanAttribute getNeverExtractable() {
        return neverExtractable_;
    }
}
