/*
 * Exception whose message is looked up for CertDetachedContainerException in ExceptionMessage; a
 * given cause's message becomes the detail message.
 */
package com.tellafen.crypto.exception;

public class CertDetachedContainerException extends CryptoException {

	private static final long serialVersionUID = 1L;
	
	public CertDetachedContainerException(){
		super(CertDetachedContainerException.class);
	}
	
	public CertDetachedContainerException(Throwable t){
		super(CertDetachedContainerException.class,t);
	}

}
