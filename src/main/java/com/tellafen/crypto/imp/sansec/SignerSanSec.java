/*
 * Buffers the data to sign through signUpdate. signFinal passes all of it to the device manager's
 * sign for the device's user together with the container's signing public key. It then
 * Base64-decodes the returned string and re-encodes its r and s halves as a DER SEQUENCE of two
 * INTEGERs. Only containers of type "SM2" are accepted, and the buffer is cleared only in the
 * constructor, so use a new signer for each signature.
 */
package com.tellafen.crypto.imp.sansec;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;
import com.tellafen.crypto.util.Result;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.util.encoders.Base64;

public class SignerSanSec extends SignerBase {
	private Context mContext;
	private static boolean isfinished = false;
	private ContainerSanSec container = null;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * containerId and userId are accepted but not stored.
	 */
	public SignerSanSec(ContainerSanSec container, String containerId,
			String userId, Context mContext) {
		super();
		this.container = container;
		this.mContext = mContext;
		out.reset();
	}

	@Override
	public void signUpdate(byte[] buff, int start, int len) throws SignException {
		try {
			out.write(buff, start, len);
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	@Override
	public void cancel() {

	}

	@Override
	public byte[] signFinal() throws SignException, LoginException,
			ConnectionException {
		byte[] buff;
		try {
			buff = out.toByteArray();
			
			DeviceSanSec device = (DeviceSanSec) container.getDevice();
			Result result = null;
			if (container.getType().equals("SM2")) {
				result = device.getManager().sign(device.getUsername(), buff, container.getSignPubKey());
			} else {
				SignException e = new SignException();
				e.setDetailMessage("不支持该算法");
				throw e;
			}

			Log.e("cccccccc", result.getCode()+"");
			if (!result.getCode().equals(SanSecSynManager.success)) {
				SignException e = new SignException();
				e.setDetailMessage(result.getMsg().toString());
				throw e;
			}
			// 2 * 32 is a 64-byte raw signature holding r in its first half and s in its second.
			return getAsn1Signature(Base64.decode(result.getMsg().toString()), 2 * 32);

		} catch (SignException e) {
			throw e;
		}
	}

	/**
	 * With a 256-bit key, len is 32, r is copied from offset 64/2-32 = 0 and s from 64-32 = 32.
	 * BigInteger(1, ...) reads the bytes as unsigned, so a leading byte of 0x80 or more still
	 * gives a positive INTEGER.
	 */
	private byte[] getAsn1Signature(byte[] sign, int siglen) {
		int len = container.getKeyLen(true) / 8;
		byte[] r = new byte[len];
		System.arraycopy(sign, siglen / 2 - len, r, 0, len);

		byte[] s = new byte[len];
		System.arraycopy(sign, siglen - len, s, 0, len);

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERInteger(new BigInteger(1, r)));
		v.add(new DERInteger(new BigInteger(1, s)));

		return new DERSequence(v).getDEREncoded();
	}
}
