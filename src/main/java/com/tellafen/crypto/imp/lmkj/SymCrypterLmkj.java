/*
 * Encrypts or decrypts on the token in one device call. symCryptUpdate only buffers input.
 * symCryptFinal then appends the last chunk and maps the transformation name to a device algorithm
 * id and padding type. It calls SOF_EncryptData or SOF_DecryptData with the stored key and IV and
 * writes the whole result into outBuf at outOffset. The static table is filled once at class
 * initialisation and shared by all instances.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 龙脉对称算法处理类
 *
 */
public class SymCrypterLmkj extends SymCrypterBase {
	
	private DeviceLmkj device;
	private String alg;
	private boolean encrypt;
	private byte[] key;
	private byte[] iv;
	private ByteArrayOutputStream out  = new ByteArrayOutputStream();
	/**
	 * Keyed by the exact transformation string. CBC NoPadding and CBC PKCS5Padding share one id,
	 * and the padding goes to the device separately as PaddingType.
	 */
	private static Map<String, Integer> algMapLMBlue = new HashMap<String, Integer>();  

	static {
		algMapLMBlue.put("DES/ECB/NoPadding", 0x80000211);
		algMapLMBlue.put("DES/CBC/NoPadding", 0x80000212);
		algMapLMBlue.put("DES/CBC/PKCS5Padding", 0x80000212);
		algMapLMBlue.put("DESede/ECB/NoPadding", 0x80000241);
		algMapLMBlue.put("DESede/CBC/NoPadding", 0x80000242);
		algMapLMBlue.put("DESede/CBC/PKCS5Padding", 0x80000242);
		algMapLMBlue.put("AES/ECB/NoPadding", 0x80000121);
		algMapLMBlue.put("AES/CBC/NoPadding", 0x80000122);
		algMapLMBlue.put("AES/CBC/PKCS5Padding", 0x80000122);
		algMapLMBlue.put("SSF33/ECB/NoPadding", 0x00000201);
		algMapLMBlue.put("SSF33/CBC/NoPadding", 0x00000202);
		algMapLMBlue.put("SSF33/CBC/PKCS5Padding", 0x00000202);
		algMapLMBlue.put("SCB2/ECB/NoPadding", 0x00000101);
		algMapLMBlue.put("SCB2/CBC/NoPadding", 0x00000102);
		algMapLMBlue.put("SCB2/CBC/PKCS5Padding", 0x00000102);
		algMapLMBlue.put("SMS4/ECB/NoPadding", 0x00000401);
		algMapLMBlue.put("SMS4/CBC/NoPadding", 0x00000402);
		algMapLMBlue.put("SMS4/CBC/PKCS5Padding", 0x00000402);
	}

	public SymCrypterLmkj(DeviceLmkj device, String alg, boolean encrypt, byte[] key, byte[] iv) {
		super(alg);
		this.device = device;
		this.alg = alg;
		this.encrypt = encrypt;
		this.key = key;
		this.iv = iv;
		this.out.reset();
	}

	/**
	 * Always returns 0, because no output exists until symCryptFinal, so outBuf must hold the
	 * whole message at the final call.
	 */
	@Override
	public int symCryptUpdate(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset) throws SymCryptException {
		try {
			this.out.write(inBuf, inOffset, inLen);
		} catch(Exception e) {
			throw new SymCryptException(e);
		}
		
		return 0;
	}

	@Override
	public int symCryptFinal(byte[] inBuf, int inOffset, int inLen, byte[] outBuf, int outOffset) throws SymCryptException {
		try {
			SOF_AppLib app = device.GetApp();
			
			int[] algId = new int[1];
			int[] PaddingType = new int[1];
			// A name missing from the table throws NoSuchAlgorithmException before any device
			// call, and the catch below wraps it as SymCryptException.
			this.GetAlg(algId,PaddingType);
			
			int outLen[] = new int[1];
			this.out.write(inBuf, inOffset, inLen);
			byte[] input = this.out.toByteArray();
			// The buffer has room for the input plus one block, since PKCS5 padding adds at most
			// one block.
			byte[] ret = new byte[input.length + getBlockSize()];
			if (this.encrypt) {
				int nRet = app.SOF_EncryptData(algId[0], key, key.length, PaddingType[0], iv, iv.length, input, input.length, ret, outLen);
				if (nRet != 0) {
					int errorCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(alg, "加密失败，错误码:" + errorCode);
					ErrorMessage.checkMessage(errorCode, device);
		            throw new SymCryptException();
		        }

				// Without PKCS5 padding the reported length is replaced by
				// getOutputLength(input.length); decryption keeps the length the device reports.
				if (!this.alg.endsWith("PKCS5Padding")) {
					outLen[0] = this.getOutputLength(input.length);
				}
			} else {
				int nRet = app.SOF_DecryptData(algId[0], key, key.length, PaddingType[0], iv, iv.length, input, input.length, ret, outLen);
				if (nRet != 0) {
					int errorCode = SOF_DeviceLib.SOF_GetLastError();
					LogUtil.error(alg, "解密失败，错误码:" + errorCode);
					ErrorMessage.checkMessage(errorCode, device);
		            throw new SymCryptException();
		        }
			}
			
			// Exactly outLen[0] bytes are copied. If outBuf lacks that much room after outOffset,
			// arraycopy throws, and the caller sees a SymCryptException.
			System.arraycopy(ret, 0, outBuf, outOffset, outLen[0]);
			return outLen[0];
		} catch(Exception e) {
			throw new SymCryptException(e);
		}
	}
	
	/**
	 * Fills both out-parameters from alg. For example, "SMS4/CBC/PKCS5Padding" gives its table id
	 * and padding 1, and "AES/ECB/NoPadding" gives padding 0. Names absent from the table are
	 * rejected before the suffix is looked at.
	 */
	public void GetAlg(int[] algId,int[] PaddingType) throws NoSuchAlgorithmException {
		if (algMapLMBlue.containsKey(alg)) {
			algId[0] = algMapLMBlue.get(alg);
		} else {
			throw new NoSuchAlgorithmException("不支持算法" + alg);
		}
		
		if (alg.endsWith("NoPadding")) {
			PaddingType[0] = 0;
		} else if (alg.endsWith("PKCS5Padding")) {
			PaddingType[0] = 1;
		} else {
			throw new NoSuchAlgorithmException("不支持算法" + alg);
		}
	}

}
