/*
 * Exception using the registered CryptoConfigException text; the cause constructor stores the
 * cause's message as detail.
 */
package com.tellafen.crypto.exception;

public class CryptoConfigException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public CryptoConfigException(){
		super(CryptoConfigException.class);
	}
	
	public CryptoConfigException(Throwable t){
		super(CryptoConfigException.class,t);
	}
}
