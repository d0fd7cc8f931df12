/*
 * Encrypts data under a public key exported from the container, or decrypts data with the
 * container's private key, using the secure-core ECC calls. The encrypt flag is fixed at
 * construction and decides which branch every crypt call takes. Ciphertext travels as a DER
 * SEQUENCE of X and Y INTEGERs followed by hash and cipher OCTET STRINGs. The encrypt branch
 * builds that SEQUENCE, and the decrypt branch parses it back into an ECCCipherBlob. Every
 * exception, including device result codes other than SAR_OK, surfaces as an AsymCryptException.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;

public class AsymCrypterSecureCore implements AsymCrypter {
    private boolean encrypt;
    private ContainerSecureCore container = null;
    public AsymCrypterSecureCore(ContainerSecureCore container, boolean encrypt, String type) {
        this.container = container;
        this.encrypt = encrypt;
    }

    @Override
    public byte[] crypt(byte[] data) throws AsymCryptException, ConnectionException {
        DeviceSecureCore securecoreDevice;
        try {
            securecoreDevice = (DeviceSecureCore) this.container.getDevice();
            ILocalContainer mContainer = this.container.mContainer;
            // This exception is thrown inside the try, so the catch below wraps it again in a new
            // AsymCryptException.
            if (data == null || data.length <= 0) {
                AsymCryptException asymCryptException = new AsymCryptException();
                asymCryptException.setDetailMessage( "输入为空");
                throw asymCryptException;
            }
            if(true == this.encrypt) {
                // Parses the exported blob into an ECCPublicKeyBlob. The device's external ECC
                // encryption then uses it and fills cipher.
                byte[] pubkey = mContainer.SKF_ExportPublicKey(false);
                ECCPublicKeyBlob pk = new ECCPublicKeyBlob();
                pk.readFromByteArray(pubkey);
                ECCCipherBlob cipher = new ECCCipherBlob();
                ResultCode resultCode = securecoreDevice.GetLocalDevice().SKF_ExtECCEncrypt(pk, data, cipher);
                if (ResultCode.SAR_OK != resultCode){
                    AsymCryptException asymCryptException = new AsymCryptException();
                    asymCryptException.setDetailMessage(resultCode.toString());
                    throw asymCryptException;
                }
                // The element order X, Y, hash, cipher must match the indexes 0 to 3 that the
                // decrypt branch reads.
                ASN1EncodableVector vector = new ASN1EncodableVector();
                vector.add(new DERInteger(cipher.getXCoordinate()));
                vector.add(new DERInteger(cipher.getYCoordinate()));
                vector.add(new DEROctetString(cipher.getHASH()));
                vector.add(new DEROctetString(cipher.getCipher()));

                return new DERSequence(vector).getDEREncoded();
            }

            // Only decryption needs a login, because it passes the device PIN to the container.
            if (!securecoreDevice.isLogined()) {
                securecoreDevice.login();
            }
            // If the input is not a SEQUENCE or has fewer than four elements, these calls throw,
            // and the catch below wraps that as AsymCryptException.
            ASN1Sequence asn = ASN1Sequence.getInstance(data);
            DERInteger xCoordinateDERinteger = DERInteger.getInstance(asn.getObjectAt(0));
            DERInteger yCoordinateDERinteger = DERInteger.getInstance(asn.getObjectAt(1));
            ASN1OctetString hashDEROctetString = DEROctetString.getInstance(asn.getObjectAt(2));
            ASN1OctetString cipherDEROctetString = DEROctetString.getInstance(asn.getObjectAt(3));
            ECCCipherBlob ecc = new ECCCipherBlob();

            // BigInteger.toByteArray is two's-complement, so a coordinate with its top bit set
            // comes out as 33 bytes with a leading zero. Copying the last 32 bytes drops that
            // byte. A value shorter than 32 bytes is copied to the end of the 32-byte array,
            // leaving leading zeros.
            byte[] xCoordinateByte = xCoordinateDERinteger.getValue().toByteArray();
            byte[] xCoordinate = new byte[32];
            // For a 33-byte value the copy runs from source offset 1 to destination offset 0 for
            // 32 bytes. For a 31-byte value it runs from source 0 to destination 1 for 31 bytes.
            System.arraycopy(xCoordinateByte, Math.max(0, xCoordinateByte.length - 32), xCoordinate, Math.max(0, 32 - xCoordinateByte.length), Math.min(32, xCoordinateByte.length));
            byte[] yCoordinateByte = yCoordinateDERinteger.getValue().toByteArray();
            byte[] yCoordinate = new byte[32];
            System.arraycopy(yCoordinateByte, Math.max(0, yCoordinateByte.length - 32), yCoordinate, Math.max(0, 32 - yCoordinateByte.length), Math.min(32, yCoordinateByte.length));
            byte[] hash = hashDEROctetString.getOctets();
            byte[] cipher = cipherDEROctetString.getOctets();
            ecc.setXCoordinate(xCoordinate);
            ecc.setYCoordinate(yCoordinate);
            ecc.setHASH(hash);
            ecc.setCipher(cipher);
            // Returns the plaintext exactly as the container yields it.
            return mContainer.SKF_ECCDecrypt(securecoreDevice.pin, ecc);

        } catch (SecureCoreException e) {
            throw new AsymCryptException(e);
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }
}
