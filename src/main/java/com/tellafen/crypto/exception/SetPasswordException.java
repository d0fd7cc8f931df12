/*
 * Exception using the registered SetPasswordException text; a cause's message is copied into the
 * detail.
 */
package com.tellafen.crypto.exception;

public class SetPasswordException extends CryptoException {

	private static final long serialVersionUID = 1L;
	
	public SetPasswordException(){
		super(SetPasswordException.class);
	}
	
	public SetPasswordException(Throwable t){
		super(SetPasswordException.class,t);
	}

}
