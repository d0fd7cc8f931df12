/*
 * Collects the data to sign in memory and, on signFinal, signs all of it at once with the
 * container's device key. signUpdate only appends to the buffer. signFinal logs the device in when
 * needed, checks the container type and calls the container's hash-and-sign function with the
 * device PIN. It returns r and s as a DER sequence, and any failure reaches the caller as a
 * SignException.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;

import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.data.ResultCode;

import java.io.ByteArrayOutputStream;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;

public class SignerSecureCore extends SignerBase
{
	private static final int signFlag = 1;
	private ContainerSecureCore container;
	/**
	 * Receives every signUpdate chunk, and signFinal reads all of it with a single toByteArray
	 * call.
	 */
	private ByteArrayOutputStream out;

	public SignerSecureCore(ContainerSecureCore c, String digestAlgo, String padding)
	{
		container = null;
		out = new ByteArrayOutputStream();
		container = c;
		out.reset();
	}

	public void signUpdate(byte abyte0[], int i, int j)
		throws SignException
	{
		try
		{
			out.write(abyte0, i, j);
		}
		catch(Exception exception)
		{
			throw new SignException(exception);
		}
	}

	public byte[] signFinal()
		throws SignException, ConnectionException
	{
		try
		{
			byte abyte0[] = out.toByteArray();
			DeviceSecureCore devicesecurecore = (DeviceSecureCore)container.getDevice();
			if(!devicesecurecore.isLogined())
				devicesecurecore.login();
			ILocalContainer scontainer = container.mContainer;

			// The type check comes before the signing call, so an unsupported container fails
			// without using the key.
			if("SM2" != container.getType()){
				SignException kse = new SignException();
				kse.setDetailMessage("不支持该算法");
				throw kse;
			}

			ECCSignatureBlob eccSig = new ECCSignatureBlob();
			ResultCode resultCode;
			 
			resultCode = scontainer.SKF_ECCHashAndSignData(devicesecurecore.pin,abyte0,eccSig);

			// Any code other than SAR_OK becomes a SignException whose detail message is the
			// code's text.
			if(resultCode != ResultCode.SAR_OK) {
				SignException kse = new SignException();
				kse.setDetailMessage(resultCode.toString());
				throw kse;
			}

			// DER-encode the signature as SEQUENCE { r, s }
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(eccSig.getR()));
			v.add(new DERInteger(eccSig.getS()));
			return  new DERSequence(v).getDEREncoded();

		}catch(Exception exception)
		{
			// Every exception in the try reaches the caller wrapped in a new SignException,
			// including the SignExceptions raised above and login failures.
			throw new SignException(exception);
		}
	}

	public void cancel()
		throws SignException
	{
		SignException kse = new SignException();
		kse.setDetailMessage("不支持取消操作");
		throw kse;
	}
}
