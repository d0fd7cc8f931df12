// Stand-in for the IIE securecore SDK algorithm identifiers (iie.dcs.securecore.data.SMAlgorithm): GM/T 0006 values.
package iie.dcs.securecore.data;

public enum SMAlgorithm {
    SGD_SM2_1(0x00020100), SGD_SM4_ECB(0x00000401);

    private final long value;

    SMAlgorithm(long value) {
        this.value = value;
    }

    public long value() {
        return value;
    }
}
