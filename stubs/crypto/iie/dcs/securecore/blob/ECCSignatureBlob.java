// Stand-in for the IIE securecore SDK SM2 signature blob (iie.dcs.securecore.blob.ECCSignatureBlob).
package iie.dcs.securecore.blob;

public class ECCSignatureBlob {
    private byte[] r, s;

    /** r as a positive big-endian integer. */
    public byte[] getR() {
        return r;
    }

    public byte[] getS() {
        return s;
    }

    public void setR(byte[] r) {
        this.r = r;
    }

    public void setS(byte[] s) {
        this.s = s;
    }
}
