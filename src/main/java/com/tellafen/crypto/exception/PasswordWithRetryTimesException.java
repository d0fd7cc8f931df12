/*
 * Password exception whose message is formatted with the remaining retry count; for example, 3
 * fills the %d slot with 3. The count is kept for getRetryTimes.
 */
package com.tellafen.crypto.exception;

public class PasswordWithRetryTimesException extends PasswordException {

	private static final long serialVersionUID = 1L;
	
	private int retryTimes;

	public PasswordWithRetryTimesException(int retryTimes) {
		super(ExceptionMessage.getMessageFormat(PasswordWithRetryTimesException.class,retryTimes),null); 
		this.retryTimes = retryTimes;
	}

	public int getRetryTimes() {
		return retryTimes;
	}
}
