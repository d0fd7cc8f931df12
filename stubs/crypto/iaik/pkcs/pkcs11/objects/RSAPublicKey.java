// Stand-in for the IAIK PKCS#11 wrapper RSA public key (iaik.pkcs.pkcs11.objects.RSAPublicKey).
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RSAPublicKey extends PublicKey {
    protected ByteArrayAttribute modulus_;
    protected ByteArrayAttribute publicExponent_;
    protected LongAttribute modulusBits_;

    public RSAPublicKey() {
        keyType_.setLongValue(PKCS11Constants.CKK_RSA);
    }

    protected RSAPublicKey(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
    }

    protected void allocateAttributes() {
        super.allocateAttributes();
        modulus_ = bytes(PKCS11Constants.CKA_MODULUS);
        publicExponent_ = bytes(PKCS11Constants.CKA_PUBLIC_EXPONENT);
        modulusBits_ = number(PKCS11Constants.CKA_MODULUS_BITS);
    }

    public ByteArrayAttribute getModulus() {
        return modulus_;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent_;
    }

    public LongAttribute getModulusBits() {
        return modulusBits_;
    }
}
