/*
 * Signs data on a token through the device app library. signUpdate only buffers bytes; signFinal
 * hashes the buffer, asks the device to sign that hash with the container's key, and returns the
 * signature. For SM2 containers the SM3 hash is computed in Java with the signing certificate's
 * public key, and the device's R and S output is re-encoded as DER. Other keys have the device
 * compute the digest and get the raw signature bytes back. Device failures are logged and passed
 * to ErrorMessage.checkMessage before an exception is thrown.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DigestException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;

/**
 * 龙脉签名器类
 *
 */
public class SignerLmkj extends SignerBase {
	
	/**
	 * Constant flag passed as the second argument of every SOF_SignData call.
	 */
	private static final int signFlag = 1;
	private ContainerLmkj container = null;
	/**
	 * Collects every signUpdate chunk until signFinal reads it as one array.
	 */
	private ByteArrayOutputStream out  = new ByteArrayOutputStream();
	
	public SignerLmkj(ContainerLmkj container, String alg, String type) {
		this.container = container;
		this.out.reset();
	}

	@Override
	public void signUpdate(byte[] buf, int off, int len) throws SignException {
		try {
			out.write(buf, off, len);
		} catch(Exception e) {
			throw new SignException(e);
		}
	}

	@Override
	public byte[] signFinal() throws SignException, ConnectionException {
		try {
			SOF_AppLib app = ((DeviceLmkj) this.container.getDevice()).GetApp();
			
			// Algorithm id shared by SOF_DigestData and SOF_SignData: 2 for RSA, 1 for SM2,
			// otherwise -1 is passed on as is.
			int alg = -1;
			if ("RSA" == this.container.getType()) {
				alg = 2;
			} else if ("SM2" == this.container.getType()) {
				alg = 1;
			}
			
			byte[] digest;
			// Single-element arrays act as out-parameters that the device library fills with
			// lengths.
			int[] digestLen = new int[1];
			byte[] output = out.toByteArray();
			
			if ("SM2" == this.container.getType()) {
				// The SM2 hash is made in Java rather than on the device, and digestLen is set to
				// its length for SOF_SignData.
				SM3Digest sm3 = new SM3Digest(this.container.getSignX509Cert().getPublicKey());
				digest = sm3.Digest(output);
				digestLen[0] = digest.length;
			} else {
				// A 128-byte buffer receives the device digest, and digestLen carries its real
				// length into SOF_SignData.
				digest = new byte[128];
				// 使用指定算法做摘要
				int ret = app.SOF_DigestData(alg, output, output.length, digest, digestLen);
				if (ret != 0) {
					int errorCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(container.getContainerName(), "摘要失败，错误码:" + errorCode);
					// DigestException is reached only if checkMessage returns normally.
					ErrorMessage.checkMessage(errorCode, (DeviceLmkj)container.getDevice());
					throw new DigestException();
				}
			}
			
			// Only the first signatureLen[0] bytes of this 2048-byte buffer are the signature; for
			// non-SM2 keys they are copied out below.
			byte[] signature = new byte[2048];
			int signatureLen[] = new int[1];
			// 调用SOF_SignData函数做数字签名
			int ret = app.SOF_SignData(this.container.getContainerName(), SignerLmkj.signFlag, alg, digest, digestLen[0], signature, signatureLen);
			if (ret != 0) {
				int errorCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(container.getContainerName(), "签名失败，错误码:" + errorCode);
				ErrorMessage.checkMessage(errorCode, (DeviceLmkj)container.getDevice());
				throw new DigestException();
			}

			if ("SM2" == this.container.getType()) {
				app.SOF_SM3Digest(output, output.length, digest, digestLen);
				return getAsn1Signature(signature, signatureLen[0]);
			}
			
			byte[] signData = new byte[signatureLen[0]];
			System.arraycopy(signature, 0, signData, 0, signatureLen[0]);
			return signData;
		} catch(ConnectionException e) {
			throw e;
		} catch (Exception e) {
			throw new SignException(e);
		}
	}
	
	/**
	 * SM2明文签名由R组件和S组件拼接而成，
	 * （P7）要求的签名是两个整数组成的asn1，故需要做格式转换
	 */
	private byte[] getAsn1Signature(byte[] plain, int plainlen) {
		// 取密钥长度，传入true表示签名密钥，返回值的单位是bit
		int nLen = this.container.getKeyLen(true)/8;
		byte[] r = new byte[nLen];
		// R is the last nLen bytes of the first half and S the last nLen bytes of the whole
		// buffer, so padding before each half is skipped. With a 256-bit key nLen is 32: a 64-byte
		// buffer gives offsets 0 and 32, and a 128-byte one gives 32 and 96.
		System.arraycopy(plain, plainlen/2-nLen, r, 0, nLen);
		byte[] s = new byte[nLen];
		System.arraycopy(plain, plainlen-nLen, s, 0, nLen);
		ASN1EncodableVector asn1 = new ASN1EncodableVector();
		// Signum 1 keeps bytes with the high bit set positive, so each DER integer stays unsigned.
		asn1.add(new DERInteger(new BigInteger(1, r)));
		asn1.add(new DERInteger(new BigInteger(1, s)));
		return new DERSequence(asn1).getDEREncoded();
	}

	@Override
	public void cancel() throws SignException {
		SignException signException = new SignException();
		signException.setDetailMessage("不支持取消操作");
		throw signException;
	}

}
