/*
 * Exception whose message is the text registered for AsymCryptException; the cause variant also
 * stores the cause's message as detail.
 */
package com.tellafen.crypto.exception;

public class AsymCryptException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public AsymCryptException(){
		super(AsymCryptException.class);
	}
	
	public AsymCryptException(Throwable t){
		super(AsymCryptException.class,t);
	}
	
}
