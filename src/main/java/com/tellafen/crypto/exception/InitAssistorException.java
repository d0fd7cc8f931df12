/*
 * Exception using the text registered for InitAssistorException; the cause constructor records the
 * cause's message as detail.
 */
package com.tellafen.crypto.exception;

/**
 * 初始化数字证书助手异常
 *
 */
public class InitAssistorException extends CryptoException {

	private static final long serialVersionUID = 1L;
	
	public InitAssistorException(){
		super(InitAssistorException.class);
	}
	
	public InitAssistorException(Throwable t){
		super(InitAssistorException.class,t);
	}

}
