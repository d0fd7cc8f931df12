/*
 * Device exception with the text registered for FormatDeviceException, optionally carrying a cause
 * whose message becomes the detail.
 */
package com.tellafen.crypto.exception;

public class FormatDeviceException extends DeviceException {

	private static final long serialVersionUID = 1L;
	
	public FormatDeviceException(){
		super(ExceptionMessage.getMessage(FormatDeviceException.class),null);
	}
	
	public FormatDeviceException(Throwable t){
		super(ExceptionMessage.getMessage(FormatDeviceException.class),t);
	}
}
