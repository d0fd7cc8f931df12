/*
 * Lets an implementation pick one entry of a device list and report it as an int, or throw
 * CancelException; setContext supplies its Android Context.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;

import java.util.List;

public interface DeviceSelect {

	public int select(List<Device> deviceList)
			throws CancelException;

	public void setContext(Context context);
}
