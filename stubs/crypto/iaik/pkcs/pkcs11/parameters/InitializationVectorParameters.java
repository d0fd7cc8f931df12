// Stand-in for the IAIK PKCS#11 wrapper IV parameters (iaik.pkcs.pkcs11.parameters.InitializationVectorParameters).
package iaik.pkcs.pkcs11.parameters;

public class InitializationVectorParameters implements Parameters {
    private final byte[] iv;

    public InitializationVectorParameters(byte[] iv) {
        this.iv = iv.clone();
    }

    public byte[] getInitializationVector() {
        return iv.clone();
    }
}
