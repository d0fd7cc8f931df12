// Stand-in for the IAIK PKCS#11 wrapper C_Initialize arguments (iaik.pkcs.pkcs11.DefaultInitializeArgs).
package iaik.pkcs.pkcs11;

public class DefaultInitializeArgs {
}
