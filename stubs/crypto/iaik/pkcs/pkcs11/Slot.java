// Stand-in for the IAIK PKCS#11 wrapper slot (iaik.pkcs.pkcs11.Slot): holds the module's soft token.
package iaik.pkcs.pkcs11;

public class Slot {
    private final Token token;

    Slot(Token token) {
        this.token = token;
    }

    public Token getToken() {
        return token;
    }
}
