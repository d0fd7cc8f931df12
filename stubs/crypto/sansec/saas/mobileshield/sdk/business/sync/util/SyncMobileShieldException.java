// Stand-in for the Sansec SaaS mobile shield SDK error (sansec...business.sync.util.SyncMobileShieldException):
// carries the service's error code string (e.g. "0x00000050" wrong PIN, "0X08000000" user already registered).
package sansec.saas.mobileshield.sdk.business.sync.util;

public class SyncMobileShieldException extends Exception {
    private final String errorCode;

    public SyncMobileShieldException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
