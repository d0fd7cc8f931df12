/*
 * Exception using the registered NoCertExistException text; a given cause's message is stored as
 * the detail.
 */
package com.tellafen.crypto.exception;

public class NoCertExistException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public NoCertExistException(){
		super(NoCertExistException.class);
	}
	
	public NoCertExistException(Throwable t){
		super(NoCertExistException.class,t);
	}
}
