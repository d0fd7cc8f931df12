/*
 * Exception using the registered GenKeyPairException text; a cause's message becomes the detail
 * message.
 */
package com.tellafen.crypto.exception;

public class GenKeyPairException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public GenKeyPairException(){
		super(GenKeyPairException.class);
	}
	
	public GenKeyPairException(Throwable t){
		super(GenKeyPairException.class,t);
	}
}
