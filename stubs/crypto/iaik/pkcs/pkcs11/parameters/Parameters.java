// Stand-in for the IAIK PKCS#11 wrapper mechanism parameters (iaik.pkcs.pkcs11.parameters.Parameters).
package iaik.pkcs.pkcs11.parameters;

public interface Parameters {
}
