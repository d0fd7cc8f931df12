// Stand-in for the IAIK PKCS#11 wrapper error (iaik.pkcs.pkcs11.wrapper.PKCS11Exception): a PKCS#11 return value
// (CKR_*); the message is the value as 0x%08X.
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Exception extends TokenException {
    private final long errorCode;

    /**
     * The message is hex here, while IAIK gives the CKR_ name.
     */
    public PKCS11Exception(long errorCode) {
        super(String.format("0x%08X", errorCode));
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
