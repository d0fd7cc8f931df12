// Stand-in for the IIE securecore SDK SM2 public key blob (iie.dcs.securecore.blob.ECCPublicKeyBlob).
package iie.dcs.securecore.blob;

import com.zf.softtoken.Soft;

import java.util.Arrays;

public class ECCPublicKeyBlob {
    private byte[] x = new byte[32], y = new byte[32];

    public byte[] getXCoordinate() {
        return x;
    }

    public void setXCoordinate(byte[] x) {
        this.x = x;
    }

    public byte[] getYCoordinate() {
        return y;
    }

    public void setYCoordinate(byte[] y) {
        this.y = y;
    }

    /** Reads the 132-byte SKF layout: BitLen, X[64], Y[64] (values right-aligned). */
    public void readFromByteArray(byte[] b) {
        x = Arrays.copyOfRange(b, 36, 68);
        y = Arrays.copyOfRange(b, 100, 132);
    }

    /** The 132-byte SKF layout. */
    public byte[] toByteArray() {
        return Soft.cat(Soft.le32(256), Soft.fixed(Soft.num(x), 64), Soft.fixed(Soft.num(y), 64));
    }
}
