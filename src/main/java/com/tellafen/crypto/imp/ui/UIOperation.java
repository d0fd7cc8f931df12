/*
 * Carries work posted to UIThread, together with named parameters and a result. doOperation(op,
 * true) clears the completed flag, posts the operation and waits on its monitor until
 * completeOperation sets the flag and notifies, while doOperation(op) posts and returns at once.
 */
package com.tellafen.crypto.imp.ui;

import com.tellafen.crypto.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public abstract class UIOperation
{
	private Map<String, Object> params;
	private Object result;
	private boolean completed;

	public UIOperation()
	{
	}
	
	public void setParam(String name, Object value)
	{
		// The map is created on first use, so getParam returns null both for missing names and
		// before any setParam.
		if (params == null)
			params = new HashMap<String, Object>();
		params.put(name, value);
	}
	
	public Object getParam(String name)
	{
            if(params == null){
                return null;
            }
            return params.get(name);
	}

	public Object getResult()
	{
		return result;
	}
	
	public void setResult(Object result)
	{
		this.result = result;
	}

	public abstract void doOperation();

	public static void doOperation(UIOperation op)
	{
		UIThread.startUIThread();
		UIThread.getUIThread().postOperation(op);
	}

	public static void doOperation(UIOperation op, boolean wait)
	{
		UIThread.startUIThread();
		synchronized(op){
			// Reset before posting, so a completion left over from an earlier use of the same op
			// does not end this wait.
			op.completed = false;
		}
		UIThread.getUIThread().postOperation(op);
		if (wait)
		{
			LogUtil.debug("UIOperation", "wait UI Thread to do operation");
			// Each wait ends on a notify on op; the completed flag covers a notify sent
			// before the wait begins.
			synchronized(op){
                            try{
				while (!op.completed)
					op.wait();
                            }catch(Exception e){}
			}
			LogUtil.debug("UIOperation", "wait UI Thread completed.");
		}
	}

	public static void completeOperation(UIOperation op, Object result)
	{
		// The result is written before the lock is taken; the waiter reads it only after it takes
		// op's monitor again, which makes the write visible.
		op.setResult(result);
		synchronized (op) {
			op.completed = true;
			op.notify();
		}
		LogUtil.debug("UIOperation", "notify waiting Thread to go");
	}
}
