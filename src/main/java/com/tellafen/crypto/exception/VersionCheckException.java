/*
 * Exception using the registered VersionCheckException text; the cause constructor stores the
 * cause's message as the detail.
 */
package com.tellafen.crypto.exception;

public class VersionCheckException extends CryptoException {

	private static final long serialVersionUID = 1L;
	
	public VersionCheckException(){
		super(VersionCheckException.class);
	}
	
	public VersionCheckException(Throwable t){
		super(VersionCheckException.class,t);
	}

}
