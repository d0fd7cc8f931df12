/*
 * Exception using the registered DigestException text; a cause's message is copied into the detail
 * message.
 */
package com.tellafen.crypto.exception;

public class DigestException extends CryptoException {

	private static final long serialVersionUID = 1L;
	
	public DigestException() {
		super(DigestException.class);
	}
	
	public DigestException(Throwable t) {
		super(DigestException.class,t);
	}
	
}
