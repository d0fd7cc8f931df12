/*
 * Exception using the registered ImportKeyPairException text; the cause constructor copies the
 * cause's message into the detail message.
 */
package com.tellafen.crypto.exception;

public class ImportKeyPairException extends CryptoException {

	private static final long serialVersionUID = 1L;
	
	public ImportKeyPairException(){
		super(ImportKeyPairException.class);
	}
	
	public ImportKeyPairException(Throwable t){
		super(ImportKeyPairException.class,t);
	}

}
