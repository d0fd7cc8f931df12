/*
 * Encrypts with the public key and decrypts with the private key of a zfsim container, choosing
 * SM2 or RSA by container type. Encryption exports the container's public key blob. SM2 then
 * encrypts through EccPublicEncrypt and returns a DER sequence of the cipher blob fields. RSA
 * builds a PKCS#1 v1.5 type-2 block in Java and encrypts it raw through RSAPublicEncrypt.
 * Decryption uses the private key: SM2 input is DER-parsed back into a blob, and RSA output has
 * its padding stripped in Java. A nonzero module result becomes an AsymCryptException, while a
 * ConnectionException passes through unchanged.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.zf.smart.SmartCTCAPI;

import java.security.SecureRandom;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;

public class AsymCrypterZfsim implements AsymCrypter {
	
	private ContainerZfsim container = null;
	private boolean encrypt;

	public AsymCrypterZfsim(ContainerZfsim container, boolean encrypt, String alg) {
		this.container = container;
		this.encrypt = encrypt;
	}

	@Override
	public byte[] crypt(byte[] data) throws AsymCryptException, ConnectionException {
		try {
			// Null or empty input is rejected before the container is opened.
			if (data == null || data.length <= 0) {
				throw new AsymCryptException();
			}
			container.open();
			
			if (encrypt) {//加密
				//导出公钥
				long[] lBuffLen = new long[2];
				if (zfSimKeyInterface.ExportPublicKeyBlob(container.hContainer,container.getType(),
						false,null,lBuffLen) != 0) {
					throw new AsymCryptException();
				}
				byte[] pbBlob = new byte[(int) lBuffLen[0]];
				if (zfSimKeyInterface.ExportPublicKeyBlob(container.hContainer,container.getType(),
						false,pbBlob,lBuffLen) != 0) {
					throw new AsymCryptException();
				}
				
				//加密
				if("SM2" == container.getType()){
					SmartCTCAPI.ECCCIPHERBLOB pCipherBlob = new SmartCTCAPI.ECCCIPHERBLOB();
					if(zfSimKeyInterface.EccPublicEncrypt(container.dev.getDeviceHandle(),container.getType(),
							pbBlob,lBuffLen,data,data.length, pCipherBlob) != 0){
						throw new AsymCryptException();
					}
					return getAsn1Encrypt(pCipherBlob);
				}
				// 把公钥blob转成公钥结构
				SmartCTCAPI.RSAPUBLICKEYBLOB[] pRsaPublicKeyBlob = new SmartCTCAPI.RSAPUBLICKEYBLOB[1];
				// The blob is converted to a structure so that BitLen, the modulus size, can be
				// read.
				zfSimKeyInterface.Byte2RSAPublickeyBlob(pbBlob, pRsaPublicKeyBlob);
				// 生成随机字符串
				int dataLen = (int) (pRsaPublicKeyBlob[0].BitLen / 8);
				if (data.length > dataLen - 11) {
					throw new AsymCryptException();
				}
				byte[] paddingBuffer = new byte[dataLen];
				paddingBuffer[0] = 0x00;
				paddingBuffer[1] = 0x02;
				SecureRandom random = new SecureRandom();
				// nextInt(0xFF)+1 yields 1 to 255, so no filler byte is zero and decryption finds
				// the separator. For example, with dataLen 256 and 100 data bytes, filler fills
				// indices 2 to 154, the zero sits at 155 and the data starts at 156.
				for (int i = 2; i < dataLen - 1 - data.length; i++) {
					paddingBuffer[i] = (byte) (random.nextInt(0xFF) + 1);
				}
				paddingBuffer[dataLen - 1 - data.length] = 0x00;
				// 把原文放在填充的字符串之后
				System.arraycopy(data, 0, paddingBuffer, dataLen - data.length, data.length);

				// 计算密文长度
				long[] lBuffLen2 = new long[2];
				// Sizing call: no output buffer, so only the ciphertext length is returned.
				if (zfSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(),container.getType(),
						pRsaPublicKeyBlob[0],paddingBuffer,paddingBuffer.length,null,lBuffLen2) != 0) {
					throw new AsymCryptException();
				}
				// 使用公钥进行加密运算
				byte[] cipher = new byte[(int) lBuffLen2[0]];
				if (zfSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(),container.getType(),
						pRsaPublicKeyBlob[0],paddingBuffer,paddingBuffer.length,cipher,lBuffLen2) != 0) {
					throw new AsymCryptException();
				}
				// Trims the result to the length the second call reported.
				byte[] cipherBuff = new byte[(int) lBuffLen2[0]];
				System.arraycopy(cipher, 0, cipherBuff, 0, (int) lBuffLen2[0]);
				return cipherBuff;
			}else{//解密
				if("SM2" == container.getType()){
					SmartCTCAPI.ECCCIPHERBLOB cipherBlob = getCipherBlob(data);
					// The DER input holds the cipher bytes plus coordinates and a hash, so its
					// length is enough room for the plaintext.
					byte[] res = new byte[data.length];
					long[] lBuffLen = new long[1];
					if(zfSimKeyInterface.ECCPrivateDecrypt(container.hContainer, cipherBlob, 
							res, lBuffLen) != 0){
						throw new AsymCryptException();
					}
					byte[] plainbuffer = new byte[(int) lBuffLen[0]];
					System.arraycopy(res, 0, plainbuffer, 0,(int) lBuffLen[0]);
					return plainbuffer;
				}
				// 计算明文长度
				long [] lBuffLen = new long[2];
				if (zfSimKeyInterface.RSAPrivateDecrypt(container.hContainer,data,
						data.length,null,lBuffLen) != 0) {
					throw new AsymCryptException();
				}
				// 用私钥进行解密运算
				byte[] plainbuffer = new byte[(int) lBuffLen[0]];
				if (zfSimKeyInterface.RSAPrivateDecrypt(container.hContainer,data,
						data.length,plainbuffer,lBuffLen) != 0) {
					throw new AsymCryptException();
				}
				//去除RSA补位
				int nIndex = 2;
				while (nIndex < lBuffLen[0] && plainbuffer[nIndex] != 0)
					nIndex++;
				byte[] resultBuffer = new byte[(int) lBuffLen[0] - 1 - nIndex];
				System.arraycopy(plainbuffer, nIndex + 1, resultBuffer, 0, (int) lBuffLen[0] - 1 - nIndex);
				return resultBuffer;
			}
		} catch (ConnectionException e) {
			throw e;
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}

	/**
	 * Encodes the blob as a SEQUENCE of INTEGER X, INTEGER Y, OCTET STRING hash and OCTET STRING
	 * cipher. getCipherBlob reads the same order back.
	 */
	private byte[] getAsn1Encrypt(SmartCTCAPI.ECCCIPHERBLOB pCipherBlob) {
		ASN1EncodableVector v2 = new ASN1EncodableVector();
		v2.add(new DERInteger(pCipherBlob.XCoordinate));
		v2.add(new DERInteger(pCipherBlob.YCoordinate));
		v2.add(new DEROctetString(pCipherBlob.HASH));
		v2.add(new DEROctetString(pCipherBlob.Cipher));
		return new DERSequence(v2).getDEREncoded();
	}

	/**
	 * sessionKeyLen holds X and Cipher holds Y. Each is right-aligned into a 64-byte field, so a
	 * 32-byte coordinate lands at offsets 32 to 63. A 33-byte value from a sign byte still fits.
	 */
	private SmartCTCAPI.ECCCIPHERBLOB getCipherBlob(byte[] data) {
		SmartCTCAPI.ECCCIPHERBLOB cipherBlob = new SmartCTCAPI.ECCCIPHERBLOB();
		int len = container.getKeyLen(true) / 8;
		//解析ECC加密数据格式
		ASN1Sequence seq = ASN1Sequence.getInstance(data);
		DERInteger sessionKeyLen = DERInteger.getInstance(seq.getObjectAt(0));
		DERInteger Cipher = DERInteger.getInstance(seq.getObjectAt(1));
		ASN1OctetString hs = DEROctetString.getInstance(seq.getObjectAt(2));
		ASN1OctetString cipherText = DEROctetString.getInstance(seq.getObjectAt(3));
		int CipherLen = cipherText.getOctets().length;
		
		cipherBlob.XCoordinate= new byte[64];
		byte[] tmp = sessionKeyLen.getValue().toByteArray();
		System.arraycopy(tmp, 0, cipherBlob.XCoordinate, 64 - tmp.length,
				tmp.length);

		cipherBlob.YCoordinate=new byte[64];
		tmp = Cipher.getValue().toByteArray();
		System.arraycopy(tmp, 0,cipherBlob.YCoordinate,64 - tmp.length, tmp.length);
		
		cipherBlob.HASH = hs.getOctets();
		cipherBlob.CipherLen = CipherLen;
		cipherBlob.Cipher = cipherText.getOctets();
		
		return cipherBlob;
	}
}
