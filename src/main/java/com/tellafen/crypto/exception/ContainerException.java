/*
 * Exception using the registered ContainerException text; passing a cause also copies its message
 * into the detail message.
 */
package com.tellafen.crypto.exception;

public class ContainerException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public ContainerException() {
		super(ContainerException.class);
		
	}
	
	public ContainerException(Throwable t) {
		super(ContainerException.class,t);
		
	}

}
