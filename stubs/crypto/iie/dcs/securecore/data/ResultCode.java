// Stand-in for the IIE securecore SDK result codes (iie.dcs.securecore.data.ResultCode): SKF results.
package iie.dcs.securecore.data;

public enum ResultCode {
    SAR_OK(0), SAR_FAIL(0x0A000001), SAR_INVALIDPARAMERR(0x0A000006), SAR_KEYNOTFOUNTERR(0x0A00001B),
    SAR_CERTNOTFOUNTERR(0x0A00001C), SAR_PIN_INCORRECT(0x0A000024), SAR_PIN_LOCKED(0x0A000025),
    SAR_USER_NOT_LOGGED_IN(0x0A00002D), SAR_FILE_ALREADY_EXIST(0x0A00002F), SAR_FILE_NOT_EXIST(0x0A000031);

    private final long value;

    ResultCode(long value) {
        this.value = value;
    }

    public long value() {
        return value;
    }
}
