/*
 * Encrypts or decrypts symmetrically on a device through zfnzSimKeyInterface, using a device
 * session key. The constructor maps the algorithm string to a module algorithm id and a padding
 * flag, loads the key as a session key and starts the cipher with the IV and direction. Any
 * failure in that setup surfaces as NoSuchAlgorithmException. symCryptUpdate and symCryptFinal
 * pass a copy of the input to the module and copy its output into the caller's array;
 * symCryptFinal also flushes what the module still holds.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SymCrypterZfnzsim extends SymCrypterBase {
	private DeviceZfnzsim device;
	private boolean encrypt;
	private byte[] key;
	private byte[] iv;
	private String alg;
	private long[] hSessionKey;
	private long ulAlg;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Maps exact transformation strings to module algorithm ids. CBC with NoPadding and with
	 * PKCS5Padding share one id, since GetAlg carries the padding separately.
	 */
	static private Map<String, Long> algMapZFSim = new HashMap<String, Long>();
	static {
		algMapZFSim.put("DESede/ECB/NoPadding", (long) 1);
		algMapZFSim.put("SSF33/ECB/NoPadding", (long) 0x201);
		algMapZFSim.put("SSF33/CBC/NoPadding", (long) 0x202);
		algMapZFSim.put("SSF33/CBC/PKCS5Padding", (long) 0x202);
		algMapZFSim.put("SCB2/ECB/NoPadding", (long) 0x101);
		algMapZFSim.put("SMS4/ECB/NoPadding", (long) 0x401);
		algMapZFSim.put("SMS4/CBC/NoPadding", (long) 0x402);
		algMapZFSim.put("SMS4/CBC/PKCS5Padding", (long) 0x402);
	}

	public SymCrypterZfnzsim(DeviceZfnzsim device, String alg, boolean encrypt, byte[] key, byte[] iv)
			throws NoSuchAlgorithmException {
		super(alg);

		this.device = device;
		this.alg = alg;
		this.encrypt = encrypt;
		this.key = key;
		this.iv = iv;

		this.out.reset();

		long[] ulAlg = new long[1];
		long[] ulPadding = new long[1];
		// Must run before SetSymmKey, which needs the id placed in ulAlg[0]. It throws for any
		// algorithm not in the table.
		GetAlg(ulAlg, ulPadding);

		hSessionKey = new long[1];
		
		// A zero return means success. SymCipherInit runs only after the key was set; any nonzero
		// result falls through to the exception.
		if (zfnzSimKeyInterface.SetSymmKey(this.device.getDeviceHandle(),key,
										ulAlg[0],hSessionKey) == 0) {
			if (zfnzSimKeyInterface.SymCipherInit(hSessionKey[0],ulPadding[0],iv,encrypt) == 0)
				return;
		}

		throw new NoSuchAlgorithmException();

	}

	public int symCryptUpdate(byte[] src, int offset, int len, byte[] res, int offset2) throws SymCryptException {
		try {
			//外接模块 byte[] -> byte* ,先申请内存,再拷贝
			byte[] srcTmp = new byte[len];
			System.arraycopy(src, offset, srcTmp, 0, len);

			//增加边界
			long[] puiLen= new long[1];
			//因外接模块特性,设定原始长度和缓冲区相同
			puiLen[0] = (long) (len+this.key.length);
			byte[] pResult = new byte[(int) puiLen[0]];
			if (zfnzSimKeyInterface.SymCipherUpdate(this.hSessionKey[0],srcTmp,len,pResult,puiLen,this.encrypt) != 0)
				throw new SymCryptException();

			// res needs room for puiLen[0] bytes from offset2; otherwise the copy fails and is
			// wrapped in a SymCryptException.
			System.arraycopy(pResult, 0, res, offset2, (int) puiLen[0]);
			return (int) puiLen[0];
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}

	public int symCryptFinal(byte[] src, int offset, int len, byte[] res, int offset2) throws SymCryptException {
		try {
			//外接模块 byte[] -> byte* ,先申请内存,再拷贝
			byte[] srcTmp = new byte[len];
			System.arraycopy(src, offset, srcTmp, 0, len);

			//增加边界
			long[] puiLen= new long[1];
			//因外接模块特性,设定原始长度和缓冲区相同
			puiLen[0] = (long) (len+this.key.length);
			byte[] pResult = new byte[(int) puiLen[0]];
			//Update, 计算结果长度
			if (zfnzSimKeyInterface.SymCipherUpdate(this.hSessionKey[0],srcTmp,len,pResult,puiLen,this.encrypt) != 0)
				throw new SymCryptException();

			System.arraycopy(pResult, 0, res, offset2, (int) puiLen[0]);
			int updateLen = (int) puiLen[0];
			//Final, 计算结果长度
			puiLen[0] = pResult.length;
			if (zfnzSimKeyInterface.SymCipherFinal(this.hSessionKey[0],pResult,puiLen,this.encrypt) != 0)
				throw new SymCryptException();

			// Final output is appended after the update output. For example, 16 update bytes plus
			// 16 final bytes return 32.
			System.arraycopy(pResult, 0, res, offset2+updateLen, (int) puiLen[0]);
			int totalLen = updateLen+(int)puiLen[0];
			return totalLen;
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}

	/**
	 * Fills the one-element arrays: the algorithm id from the table, then padding 0 for NoPadding
	 * or 1 for PKCS5Padding. For example, "SMS4/CBC/PKCS5Padding" gives 0x402 and 1. An unknown
	 * string throws before the padding is checked.
	 */
	public void GetAlg(long[] ulAlg, long[] ulPadding) throws NoSuchAlgorithmException {
		if (algMapZFSim.containsKey(alg))
			ulAlg[0] = algMapZFSim.get(alg);
		else
			throw new NoSuchAlgorithmException("不支持算法" + alg);
		if (alg.endsWith("NoPadding"))
			ulPadding[0] = 0;
		else if (alg.endsWith("PKCS5Padding"))
			ulPadding[0] = 1;
		else
			throw new NoSuchAlgorithmException("不支持算法" + alg);
	}
}
