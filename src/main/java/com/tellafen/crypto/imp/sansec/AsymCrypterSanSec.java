/*
 * Performs SM2 encryption or decryption through the device manager of a ContainerSanSec, with the
 * direction chosen by the flag given at construction. Encryption passes the data and the
 * container's SM2 encryption public key. Decryption first rewrites a DER-encoded ciphertext into a
 * fixed-width byte layout with getPlainEncrypt, then passes the container's private key. A manager
 * Result counts as success only when its code is the string "0x00000000", and its message is then
 * the output bytes.
 */
package com.tellafen.crypto.imp.sansec;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.util.Result;

import javax.crypto.Cipher;

import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;

/**
 * 非对称加密算法实现
 */
public class AsymCrypterSanSec implements AsymCrypter {
	/**
	 * Supplies the device, the SM2 public key, the private key and the key length; crypt reads it
	 * first.
	 */
	private ContainerSanSec container;
    private String type;
    private Cipher cipher;
    private boolean encrypt;
    private Context mContext;
    
    public AsymCrypterSanSec(ContainerSanSec container, String type, boolean encrypt, Context context) {
        this.container = container;
        this.type = type;
        this.encrypt = encrypt;
        this.mContext=context;
    }
    
    public AsymCrypterSanSec(Cipher cipher) {
        this.cipher = cipher;
    }
    
    /**
     * Any exception is caught below and replaced by a new AsymCryptException whose detail is that
     * exception's getMessage(), including the one built here for a non-success code.
     */
    @Override
    public byte[] crypt(byte[] data) throws AsymCryptException, ConnectionException {
		try {
			DeviceSanSec device = (DeviceSanSec) container.getDevice();
			byte[] result = null;
			if (encrypt) {
				Result rel = device.getManager().SM2ASymEnDecrypt(encrypt, data, container.getSM2CryptPubKey());
				if(rel.getCode().equals("0x00000000")) {
					result = (byte[]) rel.getMsg();
				}else {
					AsymCryptException e = new AsymCryptException();
					e.setDetailMessage(rel.getMsg().toString());
					throw e;
				}
			} else {
				// The input must be DER; a parse failure in getPlainEncrypt ends in the same outer
				// catch.
				Result rel =  device.getManager().SM2ASymEnDecrypt(encrypt, getPlainEncrypt(data), container.getPrivateKey());
				Log.e("ccccccccccccc", rel.getCode()+"");
				if(rel.getCode().equals("0x00000000")) {
					result = (byte[]) rel.getMsg();
				}else {
					AsymCryptException e = new AsymCryptException();
					e.setDetailMessage(rel.getMsg().toString());
					throw e;
				}
			}
			return result;
		}catch (Exception e) {
			AsymCryptException exception = new AsymCryptException();
			exception.setDetailMessage(e.getMessage());
			throw exception;
		}
    }

	/**
	 * Returns 96 bytes plus the length of c3: x in 0-31, y in 32-63, the first 32 bytes of c2 in
	 * 64-95, then all of c3, so a 16-byte c3 gives 112 bytes. keyLen is the container's signing
	 * key length, and if it was never set keyBytes is 0 and the x and y slots stay zero. A c2
	 * shorter than 32 bytes makes arraycopy throw.
	 */
	private byte[] getPlainEncrypt(byte[] data) {
        int keyLen = container.getKeyLen(true);
        ASN1OctetString c2 = null, c3 = null;
        byte[] plainEncrypt = null;
        int keyBytes = keyLen / 8;
        try {
            ASN1Sequence ciphertext = ASN1Sequence.getInstance(data);
            DERInteger x = DERInteger.getInstance(ciphertext.getObjectAt(0));
            DERInteger y = DERInteger.getInstance(ciphertext.getObjectAt(1));
            c2 = DEROctetString.getInstance(ciphertext.getObjectAt(2));
            c3 = DEROctetString.getInstance(ciphertext.getObjectAt(3));
            plainEncrypt = new byte[32 * 3 + c3.getOctets().length];
            byte[] temp = x.getValue().toByteArray();
            // Takes the last keyBytes bytes of x so that a leading sign byte from toByteArray is
            // dropped. With a 256-bit key, keyBytes is 32 and x fills bytes 0 to 31. A shorter
            // value is right-aligned in its 32-byte slot; a key length above 256 bits overruns it.
            int len = Math.min(temp.length, keyBytes);
            System.arraycopy(temp, temp.length - len, plainEncrypt, 32 - len, len);
            temp = y.getValue().toByteArray();
            len = Math.min(temp.length, keyBytes);
            System.arraycopy(temp, temp.length - len, plainEncrypt, 32 * 2 - len, len);
            System.arraycopy(c2.getOctets(), 0, plainEncrypt, 32 * 2, 32);
            System.arraycopy(c3.getOctets(), 0, plainEncrypt, 32 * 3, c3.getOctets().length);
        } catch(IllegalArgumentException e) {
            throw e;
        }
        return plainEncrypt;
  }
}
