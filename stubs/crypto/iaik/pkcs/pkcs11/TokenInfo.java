// Stand-in for the IAIK PKCS#11 wrapper token information (iaik.pkcs.pkcs11.TokenInfo).
package iaik.pkcs.pkcs11;

/**
 * Returns fixed values where the IAIK class reports the module's own: manufacturer, versions 1.0,
 * and one total for both private and public memory.
 */
public class TokenInfo {
    private final String label, serial;
    private final long totalMemory, usedPrivate, usedPublic;

    TokenInfo(String label, String serial, long totalMemory, long usedPrivate, long usedPublic) {
        this.label = label;
        this.serial = serial;
        this.totalMemory = totalMemory;
        this.usedPrivate = usedPrivate;
        this.usedPublic = usedPublic;
    }

    public String getLabel() {
        return label;
    }

    public String getManufacturerID() {
        return "soft token";
    }

    public String getSerialNumber() {
        return serial;
    }

    public Version getFirmwareVersion() {
        return new Version(1, 0);
    }

    public Version getHardwareVersion() {
        return new Version(1, 0);
    }

    public long getMinPinLen() {
        return Token.MIN_PIN;
    }

    public long getMaxPinLen() {
        return Token.MAX_PIN;
    }

    public long getTotalPrivateMemory() {
        return totalMemory;
    }

    public long getTotalPublicMemory() {
        return totalMemory;
    }

    public long getFreePrivateMemory() {
        return totalMemory - usedPrivate;
    }

    public long getFreePublicMemory() {
        return totalMemory - usedPublic;
    }
}
