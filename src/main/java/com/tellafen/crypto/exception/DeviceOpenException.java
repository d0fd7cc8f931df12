/*
 * Device exception with the text registered for DeviceOpenException; the detail comes from the
 * cause when one is given.
 */
package com.tellafen.crypto.exception;

public class DeviceOpenException extends DeviceException {

	private static final long serialVersionUID = 1L;

	public DeviceOpenException() {
    	super(ExceptionMessage.getMessage(DeviceOpenException.class),null);
    }
	
	public DeviceOpenException(Throwable t) {
		super(ExceptionMessage.getMessage(DeviceOpenException.class),t);
	}
}
