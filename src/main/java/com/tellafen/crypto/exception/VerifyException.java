/*
 * Exception using the registered VerifyException text; a cause's message becomes the detail.
 */
package com.tellafen.crypto.exception;

public class VerifyException extends CryptoException {

	private static final long serialVersionUID = 1L;
	
	public VerifyException(){
		super(VerifyException.class);
	}
	
	public VerifyException(Throwable t){
		super(VerifyException.class,t);
	}

}
