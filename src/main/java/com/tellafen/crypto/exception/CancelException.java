/*
 * Exception carrying the text registered for CancelException, optionally wrapping a cause whose
 * message becomes the detail.
 */
package com.tellafen.crypto.exception;

public class CancelException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public CancelException() {
		super(CancelException.class);
	}
	
	public CancelException(Throwable t) {
		super(CancelException.class,t);
	}
}
