/*
 * Base for device errors. Subclasses pass their own looked-up text through the message-and-cause
 * constructor, so they are not treated as DeviceException in the lookup.
 */
package com.tellafen.crypto.exception;

public class DeviceException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public DeviceException() {
		super(DeviceException.class);
	}
	
	public DeviceException(Throwable t) {
		super(DeviceException.class,t);
	}
	
	public DeviceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
