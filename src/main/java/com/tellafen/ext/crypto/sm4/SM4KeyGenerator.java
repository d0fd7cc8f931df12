/*
 * SM4 key generator that turns a requested strength in bits into whole bytes, falling back to 16
 * bytes and a new SecureRandom when these are missing.
 */
package com.tellafen.ext.crypto.sm4;

import java.security.SecureRandom;

import org2.bouncycastle.crypto.CipherKeyGenerator;
import org2.bouncycastle.crypto.KeyGenerationParameters;

public class SM4KeyGenerator extends CipherKeyGenerator {

	private static final int KEYLENGTH = 16;
	
	@Override
	public void init(KeyGenerationParameters param) {
		super.random = param.getRandom();
        if (super.random == null) {
        	super.random = new SecureRandom();
        }
        // Rounds bits up to bytes: 128 gives 16 and 129 gives 17, while 0 gives 0 and is replaced
        // by KEYLENGTH.
        super.strength = (param.getStrength() + 7) / 8;
        if (super.strength == 0) {
        	super.strength = KEYLENGTH;
        }
	}

	@Override
	public byte[] generateKey() {
		return super.generateKey();
	}
	
}
