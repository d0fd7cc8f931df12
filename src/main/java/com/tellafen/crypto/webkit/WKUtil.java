/*
 * Gives the page a helper object bound to the creating WKCertManager.
 */
package com.tellafen.crypto.webkit;

public class WKUtil {
	private WKCertManager manager = null;
	
	public WKUtil(WKCertManager manager){
		this.manager = manager;
	}
}
