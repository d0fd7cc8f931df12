package com.tellafen.ext.crypto.sm4;

import org2.bouncycastle.jce.provider.JCEKeyGenerator;

public class SM4KeyGeneratorSpi extends JCEKeyGenerator {
	public SM4KeyGeneratorSpi() {
		// The default key size is 128 bits.
		super("SM4", 128, new SM4KeyGenerator());
	}
}
