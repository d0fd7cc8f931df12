/*
 * Produces SM4 AlgorithmParameters holding a 16-byte IV, either the one supplied at init or fresh
 * random bytes. Generation delegates to the AlgorithmParameters that the BouncyCastle provider
 * registers under the SM4 OID, so that provider must be installed with the alias. Any failure is
 * wrapped in a RuntimeException. Init may be skipped, since a missing SecureRandom is created on
 * first generation.
 */
package com.tellafen.ext.crypto.sm4;

import com.tellafen.ext.asn1.SMObjectIdentifiers;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM4AlgorithmParameterGeneratorSpi extends AlgorithmParameterGeneratorSpi {
	/**
	 * IV length in bytes; every init path resets it to 16, whatever size is requested.
	 */
	int strength = 16;
	SecureRandom rand;
	IvParameterSpec spec;
	
	@Override
	protected AlgorithmParameters engineGenerateParameters() {
		if(rand == null) rand = new SecureRandom();
		// An IV passed through init is used unchanged; otherwise each call makes a new random IV.
		IvParameterSpec ivSpec = spec;
		if(ivSpec == null) {
			byte[] iv = new byte[strength];
			rand.nextBytes(iv);
			ivSpec = new IvParameterSpec(iv);
		}
		try {
			AlgorithmParameters p = AlgorithmParameters.getInstance(SMObjectIdentifiers.SM4.getId(), BouncyCastleProvider.PROVIDER_NAME);
			p.init(ivSpec);
			return p;
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void engineInit(int size, SecureRandom random) {
		engineInit(null, random, 16);
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidAlgorithmParameterException {
		engineInit(paramSpec, random, 16);
	}
	
	/**
	 * All init overloads end here; a null spec clears any earlier IV, so later generations become
	 * random again.
	 */
	@SuppressWarnings("unused")
	protected void engineInit(AlgorithmParameterSpec paramSpec, SecureRandom random, int size) {
		// a null spec leaves the IV to be generated randomly
		if(paramSpec != null && !(paramSpec instanceof IvParameterSpec)) throw new RuntimeException("iv type  mismatch!");
    	spec = (IvParameterSpec)paramSpec;
    	rand = random == null ? new SecureRandom() : random;
    	strength = 16;
	}
}
