/*
 * Drives an Android ProgressDialog from a worker thread. beginProgress creates and shows the
 * dialog inside a UIOperation and waits until that operation notifies it. doProgress posts step
 * updates without waiting, and endProgress dismisses the dialog and drops it so the next
 * beginProgress builds a new one. beginProgress must run first, since the other two methods use
 * the dialog field it fills.
 */
package com.tellafen.crypto.imp.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.tellafen.crypto.Progress;
import com.tellafen.crypto.util.LogUtil;

public class DefaultProgress implements Progress
{
	private Context context;
	private ProgressDialog dialog;
	private UIOperation op;

	public void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * Creates the dialog lazily from the stored context, so setContext must be called first.
	 */
	public ProgressDialog getDialog()
	{
		if (dialog == null)
			dialog = new ProgressDialog(context);
		return dialog;
	}

	public void beginProgress(String title, String msg, int max)
	{
		// The dialog is made and shown on the UI thread, so that its dismiss runs there too.
		UIThread.startUIThread();

		op = new UIOperation() {
			public void doOperation() {
                            try{
				getDialog();
				dialog.setTitle((String) getParam("title"));
				dialog.setMessage((String) getParam("msg"));
				dialog.setMax((Integer) getParam("max"));
				// A positive max gives a horizontal bar, while zero or a negative max gives a
				// spinner.
				if (dialog.getMax() > 0) {
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setIndeterminate(true);
				} else {
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setIndeterminate(false);
				}

				LogUtil.debug("progress", "show progress " + (String)getParam("msg") + " ,max:"+getParam("max"));
				dialog.show();
                            }catch(Exception e){
                                // Failures are only logged, and the notify below still runs, so
                                // beginProgress does not stay blocked.
                                LogUtil.debug("progress", "show progress with exception:" + e.getMessage());
                            }
                            synchronized(this){
                                this.notify();
                            }
			}
		};
		op.setParam("title", title);
		op.setParam("msg", msg);
		op.setParam("max", max);
		synchronized(op){
                    try{
                        // Posted while holding op, so its notify can't come before this wait.
                        UIThread.getUIThread().postOperation(op);
                        op.wait();
                    }catch(Exception e){}
                }
	}

	public void doProgress(int step)
	{
            // Steps are dropped while the dialog is not showing.
            if(dialog.isShowing())   {
                op = new UIOperation() {
                    public void doOperation()
                    {
                        LogUtil.debug("progress", "set progress " + op.getParam("step"));
                        try{
                            LogUtil.debug("progress", getParam("step").toString());
                            dialog.setProgress((Integer) getParam("step"));
                        }catch(Exception e){}
                    }
                };
                op.setParam("step", step);
                // Posted without waiting, so the caller moves on before the bar updates.
                UIOperation.doOperation(op);
            }
	}

	public void endProgress()
	{
		dialog.dismiss();
		dialog = null;
	}
}
