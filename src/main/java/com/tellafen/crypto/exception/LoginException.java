/*
 * Login failure exception. Its message-and-cause constructor lets subclasses supply their own
 * looked-up or formatted text while still taking the detail from the cause.
 */
package com.tellafen.crypto.exception;

public class LoginException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public LoginException() {
		super(LoginException.class);
	}
	
	public LoginException(Throwable t) {
		super(LoginException.class,t);
	}

	public LoginException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		setDetailMessage(throwable);
	}
}
