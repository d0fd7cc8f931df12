// Stand-in for the IAIK PKCS#11 wrapper public key (iaik.pkcs.pkcs11.objects.PublicKey).
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class PublicKey extends Key {
    protected ByteArrayAttribute subject_;
    protected BooleanAttribute encrypt_;
    protected BooleanAttribute verify_;
    protected BooleanAttribute verifyRecover_;
    protected BooleanAttribute wrap_;

    public PublicKey() {
        objectClass_.setLongValue(PKCS11Constants.CKO_PUBLIC_KEY);
    }

    protected PublicKey(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
    }

    protected void allocateAttributes() {
        super.allocateAttributes();
        subject_ = bytes(PKCS11Constants.CKA_SUBJECT);
        encrypt_ = bool(PKCS11Constants.CKA_ENCRYPT);
        verify_ = bool(PKCS11Constants.CKA_VERIFY);
        verifyRecover_ = bool(PKCS11Constants.CKA_VERIFY_RECOVER);
        wrap_ = bool(PKCS11Constants.CKA_WRAP);
    }

    public ByteArrayAttribute getSubject() {
        return subject_;
    }

    public BooleanAttribute getEncrypt() {
        return encrypt_;
    }

    public BooleanAttribute getVerify() {
        return verify_;
    }

    public BooleanAttribute getVerifyRecover() {
        return verifyRecover_;
    }

    public BooleanAttribute getWrap() {
        return wrap_;
    }
}
