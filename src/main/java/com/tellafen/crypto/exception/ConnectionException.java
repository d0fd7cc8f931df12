/*
 * Device-level exception built through DeviceException's message-and-cause constructor, with the
 * text registered for ConnectionException; with no cause the detail stays empty.
 */
package com.tellafen.crypto.exception;

public class ConnectionException extends DeviceException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(){
		super(ExceptionMessage.getMessage(ConnectionException.class),null);
	}
	
	public ConnectionException(Throwable t){
		super(ExceptionMessage.getMessage(ConnectionException.class),t);
	}
	
}
