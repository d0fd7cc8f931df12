/*
 * Exception using the registered SignException text; a cause's message becomes the detail.
 */
package com.tellafen.crypto.exception;

public class SignException extends CryptoException {

	private static final long serialVersionUID = 1L;
	
	public SignException(){
		super(SignException.class);
	}
	
	public SignException(Throwable t){
		super(SignException.class,t);
	}

}
