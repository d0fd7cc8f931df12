// Stand-in for the IIE securecore SDK block cipher parameters (iie.dcs.securecore.blob.BlockCipherParam).
package iie.dcs.securecore.blob;

public class BlockCipherParam {
    private byte[] iv;
    private int paddingType, feedBitLen;

    public byte[] getIV() {
        return iv;
    }

    public void setIV(byte[] iv) {
        this.iv = iv;
    }

    /** 0 none, 1 PKCS#5. */
    public int getPaddingType() {
        return paddingType;
    }

    public void setPaddingType(int paddingType) {
        this.paddingType = paddingType;
    }

    public int getFeedBitLen() {
        return feedBitLen;
    }

    public void setFeedBitLen(int feedBitLen) {
        this.feedBitLen = feedBitLen;
    }
}
