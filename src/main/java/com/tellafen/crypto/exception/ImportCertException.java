/*
 * Exception using the registered ImportCertException text; the cause constructor stores the
 * cause's message as the detail.
 */
package com.tellafen.crypto.exception;

public class ImportCertException extends CryptoException {

	private static final long serialVersionUID = 1L;
	
	public ImportCertException(){
		super(ImportCertException.class);
	}
	
	public ImportCertException(Throwable t){
		super(ImportCertException.class,t);
	}

}
