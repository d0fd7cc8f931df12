/*
 * Adapts an already initialised javax.crypto.Cipher to SymCrypterBase, passing each call to the
 * cipher and wrapping its checked exceptions in SymCryptException.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import javax.crypto.Cipher;

public class SymCrypterSecureCore extends SymCrypterBase
{
	private Cipher cipher;


	public SymCrypterSecureCore(Cipher cipher, String algo)
	{
		super(algo);
		this.cipher = null;
		this.cipher = cipher;
	}

	public int symCryptUpdate(byte abyte0[], int i, int j, byte abyte1[], int k)
		throws SymCryptException
	{
		try
		{
			// Returns the number of bytes written to abyte1 from offset k, and a block cipher may
			// hold back a partial block until symCryptFinal.
			return cipher.update(abyte0, i, j, abyte1, k);
		}
		catch(Exception exception)
		{
			throw new SymCryptException(exception);
		}
	}

	public int symCryptFinal(byte abyte0[], int i, int j, byte abyte1[], int k) throws SymCryptException
	{
		try
		{

			// doFinal resets the cipher to its initialised state, so the same object can process
			// another message.
			return cipher.doFinal(abyte0, i, j, abyte1, k);
		}
		catch(Exception exception)
		{
			throw new SymCryptException(exception);
		}
	}

	public int getOutputLength(int i)
	{
		return cipher.getOutputSize(i);
	}

	public int getBlockSize()
	{
		return cipher.getBlockSize();
	}
}
