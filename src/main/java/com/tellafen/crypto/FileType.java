/*
 * Names the two keystore file formats a caller can choose: BKS or PKCS12.
 */
package com.tellafen.crypto;

public enum FileType {
	BKS,
	PKCS12
}
