/*
 * Base of every exception type shown here. It keeps a separate detail message, normally the
 * cause's own message, next to the main message. Constructors taking a Class look the main text up
 * in ExceptionMessage, while String constructors use the text as given.
 */
package com.tellafen.crypto.exception;

public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty, so getMessageAndDetail returns only the main message until a cause or setter
	 * supplies detail.
	 */
	private String detailMessage = "";
	
	public CryptoException(){
		super(ExceptionMessage.getMessage(CryptoException.class));
	}
	
	public CryptoException(Throwable throwable){
		super(ExceptionMessage.getMessage(CryptoException.class),throwable);
		setDetailMessage(throwable);
	}
		
	public CryptoException(String detailMessage){
		super(detailMessage);
	}
	
	public CryptoException(String detailMessage,Throwable throwable){
		super(detailMessage,throwable);
		setDetailMessage(throwable);
	}
	
	/**
	 * The main text is whatever ExceptionMessage holds for cls, or its fallback text if cls is not
	 * registered.
	 */
	public CryptoException(Class<? extends Throwable> cls){
		super(ExceptionMessage.getMessage(cls));
	}
	
	public CryptoException(Class<? extends Throwable> cls,Throwable throwable){
		super(ExceptionMessage.getMessage(cls),throwable);
		setDetailMessage(throwable);
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}
	
	/**
	 * A null cause leaves the current detail unchanged.
	 */
	public void setDetailMessage(Throwable throwable) {
		if(throwable != null)
			this.detailMessage = throwable.getMessage();
	}
	
	/**
	 * With message "X" and detail "timeout" the result is "X: timeout"; a null or empty detail
	 * gives just "X".
	 */
	public String getMessageAndDetail(){
		if(this.detailMessage != null && 0 != this.detailMessage.length()){
			return getMessage() + ": " +getDetailMessage();
		}else{
			return getMessage();
		}
	}
	
}
