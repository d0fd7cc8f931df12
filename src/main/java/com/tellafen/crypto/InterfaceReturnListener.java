/*
 * Callback pair reporting an outcome: a result object on success, a Result on failure.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.util.Result;

public interface InterfaceReturnListener {
	
	public void onSuccess(Object obj);
	public void onFailure(Result ret);
}
