/*
 * Produces a signature with a container's key over data fed in pieces. For an SM2 container the
 * input is buffered whole; for any other type it is fed into a SHA-1 digest as it arrives.
 * signFinal opens the container and reduces the collected input to a digest: SM3 keyed with the
 * public key of the container's signing certificate, or the finished SHA-1 value. It passes that
 * digest with the container handle to zfSimKeyInterface.Sign. The buffer or digest is reset after
 * each use, so one signer can sign several messages in turn.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;
import com.tellafen.crypto.imp.lmkj.SM3Digest;

import java.io.ByteArrayOutputStream;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.crypto.digests.SHA1Digest;

public class SignerZfsim extends SignerBase {
	private static final int  signFlag = 1;
	private ContainerZfsim container = null ;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private SHA1Digest sha1=new SHA1Digest();
	private long[] hHash=new long[2];

	public SignerZfsim(ContainerZfsim container ,String digestAlg, String pad) {
		if("SM2" == container.getType()){
			this.container = container ;
			out.reset();
		}else {
			this.container = container ;
			sha1.reset();
		}
	}

	@Override
	public void signUpdate(byte[] data, int offset, int length)
			throws SignException {
		try{
			if ( "SM2" == container.getType() ){
				// SM2 input is kept raw because the SM3 digest in signFinal is computed over the
				// whole message in one call, together with the certificate's public key.
				out.write(data, offset, length );
			}else{
				sha1.update(data,offset, length);
			}
		}catch (Exception e){
			throw new SignException(e);
		}
	}

	@Override
	public byte[] signFinal() throws SignException, ConnectionException {
		byte[] sign;

		try {
			long[] pulDigestLen=new long[1];
			//signature
			container.open();
			if ( "SM2" == container.getType() ){
				byte[] digest=out.toByteArray();
				// Cleared as soon as the bytes are taken, so the next message starts empty even if
				// a later step throws.
				out.reset();
				SM3Digest lmsm3=new SM3Digest(container.getSignX509Cert().getPublicKey());
				digest=lmsm3.Digest(digest);
				pulDigestLen[0]=digest.length;
				// The key length is divided by 8, so a value of 2048 gives 256.
				int iSignatureLen= container.getKeyLen( true )/8;
				sign = zfSimKeyInterface.Sign( container.hContainer, digest, pulDigestLen[0], "SM2", iSignatureLen );
			}else{
				pulDigestLen[0]=sha1.getDigestSize();
				byte[] digest=new byte[(int)pulDigestLen[0]];
				// doFinal writes the 20-byte SHA-1 value and returns the count written, which
				// replaces the preset size before it goes to Sign.
				pulDigestLen[0]=sha1.doFinal(digest, 0);
				sha1.reset();
				int iSignatureLen= container.getKeyLen( true )/8;
				sign = zfSimKeyInterface.Sign( container.hContainer, digest, pulDigestLen[0], "RSA", iSignatureLen );
			}
			return sign;
		} catch (ConnectionException ex){
			// Connection failures pass through unwrapped, so callers can tell them apart from
			// signing errors, which are wrapped in SignException.
			throw ex;
		}catch (Exception e) {
			throw new SignException(e);
		}
	}

	/**
	 * Splits a raw signature into r and s and DER-encodes them as a SEQUENCE of two INTEGERs. Each
	 * part is len bytes, taken from the end of its half. With keyLen 64 and len 32, r is bytes 0
	 * to 31 and s is bytes 32 to 63.
	 */
	private byte[] getAsn1Signature(byte[] signature, int keyLen) {
		int len = container.getKeyLen(true) / 8;

		byte[] r = new byte[len];

		System.arraycopy(signature, keyLen / 2 - len, r, 0, len);

		byte[] s = new byte[len];
		System.arraycopy(signature, keyLen - len, s, 0, len);

		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(new DERInteger(r));
		vector.add(new DERInteger(s));
		DERSequence seq = new DERSequence(vector);
		return seq.getDEREncoded();
	}

	@Override
	public void cancel() throws SignException {
		// Always throws; the message states that cancelling is not supported.
		SignException e=new SignException();
		e.setDetailMessage("不支持取消操作");
        throw e;
	}
}
