/*
 * Adapts an already initialized java.security.Signature to the signer interface: signUpdate feeds
 * it data and signFinal produces the signature. Exceptions are wrapped in SignException, and
 * cancel always fails.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;

import java.security.Signature;

/**
 * 文件密码设备的签名计算对象
 */
public class SignerFile extends SignerBase
{
	private Signature sign = null;

	public SignerFile(Signature sign)
	{
		this.sign = sign;
	}

	@Override
	public void signUpdate(byte[] data, int offset, int length)
			throws SignException
	{
		try
		{
			sign.update(data, offset, length);
		}
		catch (Exception e)
		{
			throw new SignException(e);
		}
	}

	@Override
	public byte[] signFinal() throws SignException
	{
		try
		{
			// Signature.sign resets the object to its initialized state, so it can sign a new
			// message afterwards.
			return sign.sign();
		}
		catch (Exception e)
		{
			throw new SignException(e);
		}
	}

	@Override
	public void cancel() throws SignException
	{
		SignException e = new SignException();
		e.setDetailMessage("不支持取消操作");
		throw e;
	}
}
