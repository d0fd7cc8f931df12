// Stand-in for the IIE securecore SDK exception (iie.dcs.securecore.excep.SecureCoreException): a failed call that
// returns data instead of a ResultCode.
package iie.dcs.securecore.excep;

import iie.dcs.securecore.data.ResultCode;

public class SecureCoreException extends Exception {
    private final ResultCode code;

    public SecureCoreException(ResultCode code) {
        super(code.toString());
        this.code = code;
    }

    public ResultCode getResultCode() {
        return code;
    }
}
