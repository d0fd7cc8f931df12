// Stand-in for the IAIK PKCS#11 wrapper X.509 certificate object (iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate).
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Extends Object directly, whereas the library's X509PublicKeyCertificate extends Certificate.
 */
public class X509PublicKeyCertificate extends Object {
    protected LongAttribute certificateType_;
    protected ByteArrayAttribute subject_;
    protected ByteArrayAttribute id_;
    protected ByteArrayAttribute serialNumber_;
    protected ByteArrayAttribute value_;

    public X509PublicKeyCertificate() {
        objectClass_.setLongValue(PKCS11Constants.CKO_CERTIFICATE);
        certificateType_.setLongValue(PKCS11Constants.CKC_X_509);
    }

    protected X509PublicKeyCertificate(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
    }

    /**
     * No CKA_ISSUER is allocated here, unlike the library, so the issuer is neither read nor
     * templated.
     */
    protected void allocateAttributes() {
        super.allocateAttributes();
        certificateType_ = number(PKCS11Constants.CKA_CERTIFICATE_TYPE);
        subject_ = bytes(PKCS11Constants.CKA_SUBJECT);
        id_ = bytes(PKCS11Constants.CKA_ID);
        serialNumber_ = bytes(PKCS11Constants.CKA_SERIAL_NUMBER);
        value_ = bytes(PKCS11Constants.CKA_VALUE);
    }

    public ByteArrayAttribute getSubject() {
        return subject_;
    }

    public ByteArrayAttribute getId() {
        return id_;
    }

    public ByteArrayAttribute getSerialNumber() {
        return serialNumber_;
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }
}
