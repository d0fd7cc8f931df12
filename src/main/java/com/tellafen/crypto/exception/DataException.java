/*
 * Exception using the registered DataException text; a given cause's message becomes the detail.
 */
package com.tellafen.crypto.exception;

public class DataException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public DataException(){
		super(DataException.class);
	}
	
	public DataException(Throwable t){
		super(DataException.class,t);
	}
}
