/*
 * Exception using the registered KeyException text; a cause's message becomes the detail.
 */
package com.tellafen.crypto.exception;

public class KeyException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public KeyException(){
		super(KeyException.class);
	}
	
	public KeyException(Throwable t){
		super(KeyException.class,t);
	}
}
