/*
 * Signs data with the key held in a zfnzsim container, in two phases. signUpdate collects input,
 * and signFinal hashes it and passes the hash to zfnzSimKeyInterface.Sign along with the container
 * handle and the key length in bytes. For an SM2 container the raw bytes are buffered and then
 * hashed with an SM3Digest seeded from the signing certificate's public key. Any other type feeds
 * a SHA-1 digest as data arrives. Both states are reset after finishing, so the same signer can
 * sign again.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;
import com.tellafen.crypto.imp.lmkj.SM3Digest;

import java.io.ByteArrayOutputStream;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.crypto.digests.SHA1Digest;

public class SignerZfnzsim extends SignerBase {
	private ContainerZfnzsim container = null;
	private static final int signFlag = 1;
	/**
	 * SM2 input must be held whole, because the SM3 hash takes all the data in one Digest call.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private SHA1Digest sha1 = new SHA1Digest();
	private long[] hHash = new long[2];

	public SignerZfnzsim(ContainerZfnzsim container, String alg, String module) {
		this.container = container;
		if ("SM2" == this.container.getType()) {
			this.out.reset();
		} else {
			this.sha1.reset();
		}
	}

	public void signUpdate(byte[] src, int offset, int len) throws SignException {
		try {
			if ("SM2" == this.container.getType()) {
				this.out.write(src, offset, len);
			} else {
				this.sha1.update(src, offset, len);
			}
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	public byte[] signFinal() throws SignException, ConnectionException {
		try {
			long[] resLen = new long[1];
			// The container is opened on every signFinal call, before its handle is used.
			this.container.open();
			if ("SM2" == this.container.getType()) {
				byte[] data = this.out.toByteArray();
				this.out.reset();
				byte[] hashValue = new SM3Digest(this.container.getSignX509Cert().getPublicKey()).Digest(data);
				resLen[0] = hashValue.length;
				// Converts the key length from bits to bytes, e.g. a 256-bit key gives 32.
				int keyLen = this.container.getKeyLen(true) / 8;
				data = zfnzSimKeyInterface.Sign(this.container.hContainer,hashValue,resLen[0],"SM2",keyLen);
				return data;
			} else {
				resLen[0] = this.sha1.getDigestSize();
				byte[] hashValue = new byte[(int) resLen[0]];
				// doFinal returns the number of bytes written, which is 20 for SHA-1.
				resLen[0] = this.sha1.doFinal(hashValue, 0);
				this.sha1.reset();
				
				int keyLen = this.container.getKeyLen(true) / 8;
				byte[] data = zfnzSimKeyInterface.Sign(this.container.hContainer,hashValue,resLen[0],"RSA",keyLen);
				return data;
			}
		} catch (ConnectionException e) {
			throw e;
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	/**
	 * Takes r as the len bytes that end at decodelen/2 and s as the last len bytes that end at
	 * decodelen. It then DER-encodes them as a SEQUENCE of two INTEGERs. For example, with
	 * decodelen 128 and a 256-bit key, r is bytes 32 to 63 and s is bytes 96 to 127.
	 */
	private byte[] getAsn1Signature(byte[] signature, int decodelen) {
		int len = this.container.getKeyLen(true) / 8;
		byte[] r = new byte[len];
		System.arraycopy(signature, decodelen / 2 - len, r, 0, len);
		byte[] s = new byte[len];
		System.arraycopy(signature, decodelen - len, s, 0, len);

		ASN1EncodableVector v2 = new ASN1EncodableVector();
		v2.add(new DERInteger(r));
		v2.add(new DERInteger(s));
		return new DERSequence(v2).getDEREncoded();
	}

	/**
	 * Cancelling always fails, with a message saying cancellation is not supported.
	 */
	public void cancel() throws SignException {
		SignException ex = new SignException();
		ex.setDetailMessage("不支持取消操作");
		throw ex;
	}
}
