/*
 * Progress display contract: beginProgress sets the title, message and maximum, doProgress adds to
 * the count, and endProgress finishes the display. Creator obtains the implementation from the
 * ObjectFactory singleton.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.exception.ObjectCreateException;

public interface Progress {
	
	public void beginProgress(String title, String message, int maxProgress);
	public void doProgress(int addProgress);
	public void endProgress();
	public void setContext(Context context);
	
	public static class Creator {
		public static Progress create(Context context) throws ObjectCreateException, InitAssistorException {
			return ObjectFactory.getInstance(context).createProgress();
		}
	}
}
