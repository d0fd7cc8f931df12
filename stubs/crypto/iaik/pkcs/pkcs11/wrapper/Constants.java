// Stand-in for the IAIK PKCS#11 wrapper text constants (iaik.pkcs.pkcs11.wrapper.Constants).
package iaik.pkcs.pkcs11.wrapper;

public class Constants {
    public static final String NEWLINE = System.getProperty("line.separator");
}
