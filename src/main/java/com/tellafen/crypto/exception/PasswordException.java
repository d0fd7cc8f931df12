/*
 * Login exception with the text registered for PasswordException. The two-argument constructor
 * instead takes any message, which lets a subclass pass a formatted text; the detail still comes
 * from the cause.
 */
package com.tellafen.crypto.exception;

public class PasswordException extends LoginException {

	private static final long serialVersionUID = 1L;

	public PasswordException() {
		super(ExceptionMessage.getMessage(PasswordException.class),null);
	}
	
	public PasswordException(Throwable t) {
		super(ExceptionMessage.getMessage(PasswordException.class),t);
	}

	public PasswordException(String message, Throwable cause) {
		super(message, cause);
		setDetailMessage(cause);
	}
}
