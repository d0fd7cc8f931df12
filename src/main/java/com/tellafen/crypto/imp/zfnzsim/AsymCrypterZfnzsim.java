/*
 * Encrypts with a container's public key or decrypts with its private key, for SM2 or RSA, the
 * choice made by the encrypt flag and the container type. crypt opens the container first;
 * encryption exports the public key blob and uses the device handle, while decryption uses the
 * container handle. RSA encryption adds block type 2 padding before RSAPublicEncrypt, and
 * decryption strips it; SM2 ciphertext travels as a DER sequence written by getAsn1Encrypt and
 * read by getCipherBlob. Sized library calls run twice, first with a null buffer to learn the
 * length in p[0].
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.zf.nzsmart.SmartCTCAPI;

import java.security.SecureRandom;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;

/**
 * 非对称加解密接口智方SIM标准实现
 * @hide
 */
public class AsymCrypterZfnzsim implements AsymCrypter {
	private boolean encrypt;
	// 容器对象
	private ContainerZfnzsim container = null; 

	public AsymCrypterZfnzsim(ContainerZfnzsim container, boolean encrypt, String pad) {
		this.container = container; 
		this.encrypt = encrypt;
	}

	@Override
	public byte[] crypt(byte[] inData) throws AsymCryptException, ConnectionException {
		
		try {
			// Null or empty input fails before the container is opened.
			if (inData==null||inData.length<=0)
				throw new AsymCryptException();
			//容器打开
			container.open();
			if (this.encrypt) {// 非对称加密
				long p[] = new long[2];
				int ret;
				// A nonzero status from the sizing call aborts before any buffer is allocated.
				if( zfnzSimKeyInterface.ExportPublicKeyBlob(container.hContainer, container.getType(), false, null, p) != 0L){
					throw new AsymCryptException();
				}
				byte publickKeyBlob[] = new byte[(int) p[0]];
				ret = (int)zfnzSimKeyInterface.ExportPublicKeyBlob(container.hContainer, container.getType(), false, publickKeyBlob, p);
				if(ret != 0)
					throw new AsymCryptException();
				if ("SM2" == container.getType()) {
					SmartCTCAPI.ECCCIPHERBLOB eccCipherblob = new SmartCTCAPI.ECCCIPHERBLOB();
					ret = (int)zfnzSimKeyInterface.EccPublicEncrypt(container.dev.getDeviceHandle(),container.getType(), publickKeyBlob, p, inData, inData.length, eccCipherblob);
					if (ret!=0)
						throw new AsymCryptException();
					return getAsn1Encrypt(eccCipherblob);
				} else {
					SmartCTCAPI.RSAPUBLICKEYBLOB[] pub = new SmartCTCAPI.RSAPUBLICKEYBLOB[1];
					zfnzSimKeyInterface.Byte2RSAPublickeyBlob(publickKeyBlob, pub);
					int keyByteLen = (int) pub[0].BitLen / 8;
					// With a 2048-bit key keyByteLen is 256, so at most 245 data bytes fit beside
					// two header bytes, at least eight random bytes and one zero separator.
					if (inData.length > keyByteLen - 11) {
						throw new AsymCryptException();
					}
					byte[] paddingInData = new byte[keyByteLen];// 补齐后数据
					// 00 02 RANDOM(VALUE NONE 00） DATA
					// 先把加密数据做块处理
					paddingInData[0] = (byte) 0x0;
					paddingInData[1] = (byte) 0x2;
					SecureRandom random = new SecureRandom();
					int temp = 0;
					// Padding bytes come out in 1..255 because nextInt(0xff) gives 0..254; a zero
					// here would be read as the separator on decryption.
					for (int i = 2; i < (keyByteLen - 1 - inData.length); i++) {
						temp = random.nextInt(0xff) + 1;
						paddingInData[i] = (byte) temp;
					}
					// For 245 bytes in a 256-byte block, random bytes fill 2..9, the zero sits at
					// 10 and data fills 11..255.
					paddingInData[keyByteLen - 1 - inData.length] = (byte) 0x0;
					System.arraycopy(inData, 0, paddingInData, keyByteLen
							- inData.length, inData.length);
				
					p = new long[2];
					ret = (int)zfnzSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(),container.getType(), pub[0],paddingInData, paddingInData.length, null, p);
					if (ret!=0)
						throw new AsymCryptException();
					byte[] rsaCipherBlob = new byte[(int)p[0]];
					ret = (int)zfnzSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(),container.getType(), pub[0],paddingInData, paddingInData.length, rsaCipherBlob, p);
					if (ret!=0)
						throw new AsymCryptException();
					
					byte[] outData;
					outData= new byte[(int)p[0]];
					System.arraycopy(rsaCipherBlob, 0, outData, 0, (int)p[0]);
					return outData;
				} 

			} else// 非对称解密
			{
				if ("SM2" == container.getType()) {
					SmartCTCAPI.ECCCIPHERBLOB eccCipherblob = getCipherBlob(inData);
					// Sized to the whole encoded input, which contains the cipher octets;
					// pulDataLen then trims the result to the real plaintext length.
					byte[] outData = new byte[inData.length];
					long[] pulDataLen = new long[1];
					int ret;
					ret=(int)zfnzSimKeyInterface.ECCPrivateDecrypt(container.hContainer, eccCipherblob, outData, pulDataLen);
					if (ret!=0)
						throw new AsymCryptException();
					byte[] realData=new byte[(int)pulDataLen[0]];
					System.arraycopy(outData, 0, realData, 0, (int)pulDataLen[0]);
					return realData;
				} else {
					long p[] = new long[2];
				
					int ret = (int)zfnzSimKeyInterface.RSAPrivateDecrypt(container.hContainer,inData, inData.length, null,p);
					if (ret!=0)
						throw new AsymCryptException();
					byte [] decryptedData=new byte[(int)p[0]];
					ret = (int)zfnzSimKeyInterface.RSAPrivateDecrypt(container.hContainer,inData, inData.length,decryptedData, p);
					if (ret!=0)
						throw new AsymCryptException();
					// xx 00 RANDOM(VALUE NONE 00） DATA
					// 00 02 RANDOM(VALUE NONE 00） DATA
					
					int i=2;
					// Scanning from index 2 finds the first zero, the separator after the nonzero
					// padding.
					while (i<(int)p[0]){
						if (decryptedData[i]==0)
							break;
						else
							i=i+1;
					}
		
					// With the zero at 10 in a 256-byte block, 245 bytes are returned; if no zero
					// is found the size is -1 and the resulting exception becomes
					// AsymCryptException.
					byte[] outData= new byte[(int)p[0]-1-i];
					System.arraycopy(decryptedData, i+1, outData, 0, ((int)p[0]-1-i));
					return outData;
				}
			}
		} catch (ConnectionException e) {
			// Connection failures pass through unchanged; every other exception, runtime ones
			// included, is wrapped in AsymCryptException.
			throw e;
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}

	/**
	 * Writes X and Y as INTEGERs, then hash and cipher as OCTET STRINGs, in the order
	 * getCipherBlob reads them.
	 */
	private byte[] getAsn1Encrypt(SmartCTCAPI.ECCCIPHERBLOB eccCipherblob){
	
		 //ASN1 Encrypt
		 ASN1EncodableVector v = new ASN1EncodableVector();
		 v.add(new DERInteger(eccCipherblob.XCoordinate));
		 v.add(new DERInteger(eccCipherblob.YCoordinate));
		 v.add(new DEROctetString(eccCipherblob.HASH));
		 v.add(new DEROctetString(eccCipherblob.Cipher));
		 return new DERSequence(v).getDEREncoded();
	}
	
	private SmartCTCAPI.ECCCIPHERBLOB getCipherBlob(byte[] inData){
		
		SmartCTCAPI.ECCCIPHERBLOB  eccCipherblob = new SmartCTCAPI.ECCCIPHERBLOB ();
		int KeyLen=container.getKeyLen(true)/8;
		ASN1Sequence seq = ASN1Sequence.getInstance(inData);
	
		DERInteger x = DERInteger.getInstance(seq.getObjectAt(0));
		DERInteger y = DERInteger.getInstance(seq.getObjectAt(1));
		ASN1OctetString hash = DEROctetString.getInstance(seq.getObjectAt(2));
		ASN1OctetString cip = DEROctetString.getInstance(seq.getObjectAt(3));
		int cipLength = cip.getOctets().length;
		
		eccCipherblob.XCoordinate=new byte[64];//X值
		byte[] encxCoordinateBlob=x.getValue().toByteArray();
		// Coordinates are right-aligned in 64-byte fields with leading zeros, so a 32-byte value
		// lands at offsets 32..63.
		System.arraycopy(encxCoordinateBlob, 0, eccCipherblob.XCoordinate, 64-encxCoordinateBlob.length, encxCoordinateBlob.length);
	
		eccCipherblob.YCoordinate=new byte[64];//Y值
		byte[] encyCoordinateBlob=y.getValue().toByteArray();
		System.arraycopy(encyCoordinateBlob, 0, eccCipherblob.YCoordinate, 64-encyCoordinateBlob.length, encyCoordinateBlob.length);
	
		eccCipherblob.HASH=hash.getOctets();
		eccCipherblob.CipherLen=cipLength;

		eccCipherblob.Cipher=cip.getOctets();
		
		return eccCipherblob;
	}

}
