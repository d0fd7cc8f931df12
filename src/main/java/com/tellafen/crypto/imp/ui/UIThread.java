package com.tellafen.crypto.imp.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tellafen.crypto.util.LogUtil;

/**
 * User interface thread, mainly used to show up some UI controls when needed.
 * @hide
 */
public class UIThread extends Thread
{
	private static UIThread uiThread;

	private Handler mHandler;

    /**
     * Do not call this method unless you are sure what you want to do, or you may have problems with the operation
     */
	public void run(){
		try{
			setName("UIThread");
			Looper.prepare();
			
			// Construct Handler
			mHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// arg1 selects the action: 0 runs the UIOperation carried in obj, 1 stops the
					// looper; any other value is ignored.
					if( msg.arg1 == 0 ){
						// Execute operation
						LogUtil.debug("UIThread", "do operation");
						// An operation that throws is logged and swallowed so one failing
						// operation does not end the loop for the ones queued after it; a caller
						// waiting on it is released with a null result.
						try{
							((UIOperation) msg.obj).doOperation();
						}
						catch(Exception e){
							LogUtil.debug("UIThread", "do operation with exception " + e.getMessage());
							e.printStackTrace();
							UIOperation.completeOperation((UIOperation) msg.obj, null);
						}
					} else if( msg.arg1 == 1 ){
						// Exit
						LogUtil.debug("UIThread", "quit");
						// Quitting the looper makes Looper.loop return, so run finishes and
						// stopUIThread's join can complete.
						Looper.myLooper().quit();
					}
				}
			};

			// Publishing the handler and notifying under the monitor releases startUIThread, which
			// waits on this object; postOperation and postQuit dereference mHandler and must not
			// run before this point.
			synchronized( this ){
				// Sync resources
				this.notify();
			}
	
			LogUtil.debug("UIThread", "started");

			// Main loop
			Looper.loop();		
			LogUtil.debug("UIThread", "shutdown");
		}
		catch(Throwable t){}
	}
	
	/**
	 * Post an operation to the UI thread for processing.
	 * @param operation
	 */
	public void postOperation(UIOperation operation){
		// Assumes the thread has been started through startUIThread; before that mHandler is null.
		Message msg = mHandler.obtainMessage();
		msg.arg1 = 0;
		msg.obj = operation;
		mHandler.sendMessage(msg);
	}

    /**
     * Quit this UI thread.
     */
	public void postQuit(){
		Message msg = mHandler.obtainMessage();
		msg.arg1 = 1;
		mHandler.sendMessage(msg);
	}
	
	public static UIThread getUIThread(){
		return uiThread;
	}
	
    /**
     * Starts this UI thread if it's not started.
     */
	public static synchronized void startUIThread(){
		// Only one UIThread exists at a time; repeated calls while it runs do nothing.
		if( uiThread == null ){
			uiThread = new UIThread();
			uiThread.start();
			
			synchronized( uiThread ){
				try{
					// Blocks until run has created the handler and notified, so callers can post
					// as soon as this returns.
					while (uiThread.mHandler == null) uiThread.wait();
				}
				catch(Exception e){}
			}
		}
	}

    /**
     * Stops this UI thread if it's not stopped.
     */
	public static synchronized void stopUIThread(){
		if( uiThread != null ){
			uiThread.postQuit();
			try{
				uiThread.join();
			}
			catch(Exception e){}
			// Cleared only after join, so a later startUIThread creates a new thread instead of
			// reusing a finished one.
			uiThread = null;
		}
	}
}
