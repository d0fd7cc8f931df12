// Stand-in for the IIE securecore SDK enveloped key blob (iie.dcs.securecore.blob.EnvelopedKeyBlob): an SM2 private
// key encrypted under a session key, the session key SM2-encrypted to the container's sign key, and the public key.
package iie.dcs.securecore.blob;

public class EnvelopedKeyBlob {
    private ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
    private byte[] encryptedPriKey;
    private ECCCipherBlob eccCipherBlob;
    private long symmAlgID;

    public ECCPublicKeyBlob getPubKey() {
        return pubKey;
    }

    public void setPubKey(ECCPublicKeyBlob pubKey) {
        this.pubKey = pubKey;
    }

    public byte[] getEncryptedPriKey() {
        return encryptedPriKey;
    }

    public void setEncryptedPriKey(byte[] encryptedPriKey) {
        this.encryptedPriKey = encryptedPriKey;
    }

    public ECCCipherBlob getECCCipherBlob() {
        return eccCipherBlob;
    }

    public void setECCCipherBlob(ECCCipherBlob eccCipherBlob) {
        this.eccCipherBlob = eccCipherBlob;
    }

    public long getSymmAlgID() {
        return symmAlgID;
    }

    public void setSymmAlgID(long symmAlgID) {
        this.symmAlgID = symmAlgID;
    }
}
