/*
 * Adapts an already initialized javax.crypto.Cipher to the symmetric crypter interface; each
 * method delegates to the cipher and wraps failures in SymCryptException.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import javax.crypto.Cipher;

/**
 * 文件密码设备的数据对称加解密对象
 */
public class SymCrypterFile extends SymCrypterBase
{
	private Cipher cipher;

	public SymCrypterFile(Cipher cipher, String cryptMode)
	{
		super(cryptMode);
		this.cipher = cipher;
	}

	@Override
	public int symCryptUpdate(byte[] inBuffer, int inOffset, int inLength,
			byte[] outBuffer, int outOffset) throws SymCryptException
	{
		try
		{
			// Returns the number of bytes written into outBuffer at outOffset; a buffer that is
			// too small raises ShortBufferException, which is wrapped here.
			return cipher.update(inBuffer, inOffset, inLength, outBuffer,
					outOffset);
		}
		catch (Exception e)
		{
			throw new SymCryptException(e);
		}
	}

	@Override
	public int symCryptFinal(byte[] inBuffer, int inOffset, int inLength,
			byte[] outBuffer, int outOffset) throws SymCryptException
	{
		try
		{
			return cipher.doFinal(inBuffer, inOffset, inLength, outBuffer,
					outOffset);
		}
		catch (Exception e)
		{
			throw new SymCryptException(e);
		}
	}

	@Override
	public int getOutputLength(int inLength)
	{
		// getOutputSize gives an upper bound for the next update or doFinal, including any input
		// the cipher has buffered.
		return cipher.getOutputSize(inLength);
	}

	@Override
	public int getBlockSize()
	{
		// Returns 0 when the cipher is not a block cipher.
		return cipher.getBlockSize();
	}
}
