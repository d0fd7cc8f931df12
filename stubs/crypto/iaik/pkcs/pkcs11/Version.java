// Stand-in for the IAIK PKCS#11 wrapper version (iaik.pkcs.pkcs11.Version): major.minor.
package iaik.pkcs.pkcs11;

public class Version {
    private final int major, minor;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public String toString() {
        return major + "." + (minor < 10 ? "0" : "") + minor;
    }
}
