// Stand-in for the IAIK PKCS#11 wrapper key pair (iaik.pkcs.pkcs11.objects.KeyPair).
package iaik.pkcs.pkcs11.objects;

public class KeyPair {
    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
