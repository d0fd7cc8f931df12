/*
 * Holds a certificate but displays nothing, since createView returns null and show is empty.
 */
package com.tellafen.crypto.imp.ui;

import android.view.View;

import com.tellafen.crypto.Cert;

public class CertViewer
{
	private Cert cert;

	public CertViewer(Cert cert)
	{
		this.cert = cert;
	}

	public View createView()
	{
		return null;
	}

	public void show()
	{
	}
}
