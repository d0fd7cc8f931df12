// Stand-in for the IAIK PKCS#11 wrapper session callback (iaik.pkcs.pkcs11.Notify); the soft token sends no events.
package iaik.pkcs.pkcs11;

public interface Notify {
}
