/*
 * Runs symmetric encryption or decryption through a session key held by the device. The
 * constructor maps the algorithm string to a device code and padding flag via GetAlg. It imports
 * the key with SetSymmKey into hSessionKey and initialises the cipher with the IV and direction; a
 * nonzero result from either call becomes NoSuchAlgorithmException. symCryptUpdate and
 * symCryptFinal copy the input slice, pass it to the device under hSessionKey[0] and copy the
 * device's output into the caller's array. symCryptFinal also calls SymCipherFinal to flush what
 * remains.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class SymCrypterZfsim extends SymCrypterBase {
	private DeviceZfsim device;
	/**
	 * Lookup is by exact key, so the full cipher/mode/padding string must match in case and
	 * spelling. The padding is not part of the code but is derived separately from the string's
	 * suffix.
	 */
	private static Map<String, Long> algMapZFSim = new HashMap<String, Long>();
	static{
		algMapZFSim.put( "DESede/ECB/NoPadding", 0x00000001L);
		algMapZFSim.put( "SSF33/ECB/NoPadding", 0x00000201L);
		algMapZFSim.put( "SSF33/CBC/NoPadding", 0x00000202L);
		algMapZFSim.put( "", 0x00000202L);
		algMapZFSim.put( "SCB2/ECB/NoPadding", 0x00000101L);
		algMapZFSim.put( "SMS4/ECB/NoPadding", 0x00000401L);
		algMapZFSim.put( "SMS4/CBC/NoPadding", 0x00000402L);
		algMapZFSim.put( "SMS4/CBC/PKCS5Padding", 0x00000402L);
	}
	private String alg = null;
	private boolean encrypt;
	private byte[] key;
	private byte[] iv;
	/**
	 * A one-element array so the device call can write the new session handle back.
	 */
	private long[] hSessionKey;
	
	private long ulAlg;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	public SymCrypterZfsim( DeviceZfsim device, String algId, boolean encrypt, byte[] key,byte[] iv ) throws NoSuchAlgorithmException{
		super(algId);
		this.device = device;
		this.alg = algId;
		this.encrypt = encrypt;
		this.key = key;
		this.iv = iv;
		out.reset();
		
		long[] algRef = new long[1],pad = new long[1];
		// GetAlg reads this.alg, so alg has to be assigned before this call.
		GetAlg(algRef,pad);
		hSessionKey = new long[1];
		if(zfSimKeyInterface.SetSymmKey( device.getDeviceHandle(), key, algRef[0], hSessionKey )!= 0){
			throw new NoSuchAlgorithmException();
		}
		if(zfSimKeyInterface.SymCipherInit( hSessionKey[0], pad[0], iv, encrypt ) != 0){
			throw new NoSuchAlgorithmException();
		}	
	}

	@Override
	public int symCryptUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws SymCryptException{
		try {
			byte[] tmpin = new byte[inLen];
			System.arraycopy(in, inOffset, tmpin, 0, inLen);
			long[] plen = new long[1];
			// The output buffer is the input length plus the key length as headroom; for a 16-byte
			// key and 32 bytes of input it holds 48. The device writes the count it actually
			// produced back into plen[0].
			plen[0] = key.length + inLen ;
			byte[] tmpout = new byte[(int)plen[0]];
			if(zfSimKeyInterface.SymCipherUpdate(hSessionKey[0], tmpin, inLen, tmpout, plen , encrypt) != 0)
				throw new SymCryptException();
			// The caller's array needs room for plen[0] bytes from outOffset; if it lacks room,
			// the copy throws and the error surfaces as SymCryptException.
			System.arraycopy(tmpout, 0, out, outOffset, (int)plen[0]);
			return (int)plen[0];
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}

	@Override
	public int symCryptFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws SymCryptException {
		try {
			int len = 0;
			byte[] tmpin = new byte[inLen];
			System.arraycopy(in, inOffset, tmpin, 0, inLen);
			long[] plen = new long[1];
			plen[0] = key.length + inLen ;
			byte[] tmpout = new byte[(int)plen[0]];
			if(zfSimKeyInterface.SymCipherUpdate(hSessionKey[0], tmpin, inLen, tmpout, plen , encrypt) != 0)
				throw new SymCryptException();
			System.arraycopy(tmpout, 0, out, outOffset, (int)plen[0]);
			// len counts the bytes already placed in out, so the final block is written right
			// after them.
			len += plen[0];
			
			// plen[0] holds the update's output count at this point, so it is set back to the
			// buffer's full capacity before tmpout is reused for the final block.
			plen[0] = tmpout.length;
			if(zfSimKeyInterface.SymCipherFinal(hSessionKey[0], tmpout, plen, encrypt) != 0)
				throw new SymCryptException();
			System.arraycopy(tmpout, 0, out, outOffset + len, (int)plen[0]);
			len += plen[0];
			return len;
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}

	/**
	 * Fills algRef from the map and pad from the string's suffix: 0 for NoPadding, 1 for
	 * PKCS5Padding. Any other suffix, or an unlisted string, throws. For example,
	 * "SMS4/CBC/PKCS5Padding" gives the mapped code and pad 1.
	 */
	public void GetAlg( long[] algRef, long[] pad ) throws NoSuchAlgorithmException {
		if(!algMapZFSim.containsKey(alg)){
			throw new NoSuchAlgorithmException(alg+"");
		}else{
			algRef[0] = (long) algMapZFSim.get(alg);
		}
		if(alg.endsWith("NoPadding")){
			pad[0] = 0x00000000L;
		}else if(alg.endsWith("PKCS5Padding")){
			pad[0] = 0x00000001L;
		}else{
			throw new NoSuchAlgorithmException(alg+"");
		}
	}
	
}
