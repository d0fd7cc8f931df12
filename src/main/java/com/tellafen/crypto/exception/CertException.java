/*
 * Exception using the text registered for CertException; the cause constructor records the cause's
 * message as detail.
 */
package com.tellafen.crypto.exception;

public class CertException extends CryptoException {

	private static final long serialVersionUID = 1L;

	public CertException(){
		super(CertException.class);
	}
	
	public CertException(Throwable t){
		super(CertException.class,t);
	}
}
