/*
 * SM4 cipher in CBC mode, made by wrapping SM4Engine in a CBC chain and handing it to the generic
 * block cipher, with 128 passed as the IV length argument.
 */
package com.tellafen.ext.crypto.sm4;

import org2.bouncycastle.crypto.modes.CBCBlockCipher;
import org2.bouncycastle.jce.provider.JCEBlockCipher;

public class SM4CBCCipher extends JCEBlockCipher {
	public SM4CBCCipher() {
		super(new CBCBlockCipher(new SM4Engine()), 128);
	}
}
