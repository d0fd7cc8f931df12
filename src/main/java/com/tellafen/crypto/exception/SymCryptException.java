/*
 * Exception using the registered SymCryptException text; the cause constructor records the cause's
 * message as detail.
 */
package com.tellafen.crypto.exception;

public class SymCryptException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public SymCryptException(){
		super(SymCryptException.class);
	}
	
	public SymCryptException(Throwable t){
		super(SymCryptException.class,t);
	}
	
}
