/*
 * Exception using the registered ObjectCreateException text; a cause's message becomes the detail.
 */
package com.tellafen.crypto.exception;

public class ObjectCreateException extends CryptoException {

	private static final long serialVersionUID = 1L;
	
	public ObjectCreateException(){
		super(ObjectCreateException.class);
	}
	
	public ObjectCreateException(Throwable t){
		super(ObjectCreateException.class,t);
	}

}
