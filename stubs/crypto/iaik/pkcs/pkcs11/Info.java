// Stand-in for the IAIK PKCS#11 wrapper module information (iaik.pkcs.pkcs11.Info).
package iaik.pkcs.pkcs11;

public class Info {
    private final String libraryDescription;

    Info(String libraryDescription) {
        this.libraryDescription = libraryDescription;
    }

    public String getLibraryDescription() {
        return libraryDescription;
    }

    public String toString() {
        return libraryDescription;
    }
}
