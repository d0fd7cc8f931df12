/*
 * Contract for logging in to a container on a device, signalling failure with LoginException or
 * ConnectionException; setContext supplies the Android Context.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

public interface Login {
	
	public void login(Device device, Container container) throws LoginException, ConnectionException;
	public void setContext(Context context);
}
