// Stand-in for the IAIK PKCS#11 wrapper RSA private key (iaik.pkcs.pkcs11.objects.RSAPrivateKey).
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RSAPrivateKey extends PrivateKey {
    protected ByteArrayAttribute modulus_;
    protected ByteArrayAttribute publicExponent_;
    protected ByteArrayAttribute privateExponent_;
    protected ByteArrayAttribute prime1_;
    protected ByteArrayAttribute prime2_;
    protected ByteArrayAttribute exponent1_;
    protected ByteArrayAttribute exponent2_;
    protected ByteArrayAttribute coefficient_;

    public RSAPrivateKey() {
        keyType_.setLongValue(PKCS11Constants.CKK_RSA);
    }

    protected RSAPrivateKey(Session session, long objectHandle) throws TokenException {
        super(session, objectHandle);
    }

    protected void allocateAttributes() {
        super.allocateAttributes();
        modulus_ = bytes(PKCS11Constants.CKA_MODULUS);
        publicExponent_ = bytes(PKCS11Constants.CKA_PUBLIC_EXPONENT);
        privateExponent_ = bytes(PKCS11Constants.CKA_PRIVATE_EXPONENT);
        prime1_ = bytes(PKCS11Constants.CKA_PRIME_1);
        prime2_ = bytes(PKCS11Constants.CKA_PRIME_2);
        exponent1_ = bytes(PKCS11Constants.CKA_EXPONENT_1);
        exponent2_ = bytes(PKCS11Constants.CKA_EXPONENT_2);
        coefficient_ = bytes(PKCS11Constants.CKA_COEFFICIENT);
    }

    public ByteArrayAttribute getModulus() {
        return modulus_;
    }

    public ByteArrayAttribute getPublicExponent() {
        return publicExponent_;
    }

    public ByteArrayAttribute getPrivateExponent() {
        return privateExponent_;
    }

    public ByteArrayAttribute getPrime1() {
        return prime1_;
    }

    public ByteArrayAttribute getPrime2() {
        return prime2_;
    }

    public ByteArrayAttribute getExponent1() {
        return exponent1_;
    }

    public ByteArrayAttribute getExponent2() {
        return exponent2_;
    }

    public ByteArrayAttribute getCoefficient() {
        return coefficient_;
    }
}
