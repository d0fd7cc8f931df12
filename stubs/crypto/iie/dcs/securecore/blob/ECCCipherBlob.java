// Stand-in for the IIE securecore SDK SM2 ciphertext blob (iie.dcs.securecore.blob.ECCCipherBlob): C1 x, y, C3 hash, C2.
package iie.dcs.securecore.blob;

public class ECCCipherBlob {
    private byte[] x, y, hash, cipher;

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

    public byte[] getHASH() {
        return hash;
    }

    public void setHASH(byte[] hash) {
        this.hash = hash;
    }

    public byte[] getCipher() {
        return cipher;
    }

    public void setCipher(byte[] cipher) {
        this.cipher = cipher;
    }
}
