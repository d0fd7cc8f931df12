/*
 * Exception using the registered NoDeviceExistException text; the cause constructor stores the
 * cause's message as detail message.
 */
package com.tellafen.crypto.exception;

public class NoDeviceExistException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public NoDeviceExistException(){
		super(NoDeviceExistException.class);
	}
	
	public NoDeviceExistException(Throwable t){
		super(NoDeviceExistException.class,t);
	}
}
