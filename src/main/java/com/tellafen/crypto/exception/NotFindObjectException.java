/*
 * Exception whose message is the NotFindObjectException pattern with objName placed in its %1$s
 * slot, so the text names what was missing.
 */
package com.tellafen.crypto.exception;

public class NotFindObjectException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public NotFindObjectException(String objName) {
		super(ExceptionMessage.getMessageFormat(NotFindObjectException.class, objName),null);
	}
	
	public NotFindObjectException(String objName, Throwable t) {
		super(ExceptionMessage.getMessageFormat(NotFindObjectException.class, objName),t);
	}
}
