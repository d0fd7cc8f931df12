/*
 * Exception whose message is the PendingException pattern with objName inserted at %1$s, naming
 * the operation still in progress.
 */
package com.tellafen.crypto.exception;

public class PendingException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public PendingException(String objName) {
		super(ExceptionMessage.getMessageFormat(PendingException.class, objName),null);
	}
	
	public PendingException(String objName, Throwable t) {
		super(ExceptionMessage.getMessageFormat(PendingException.class, objName),t);
	}
}
