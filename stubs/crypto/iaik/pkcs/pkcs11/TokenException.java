// Stand-in for the IAIK PKCS#11 wrapper base exception (iaik.pkcs.pkcs11.TokenException).
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {
    public TokenException(String message) {
        super(message);
    }
}
