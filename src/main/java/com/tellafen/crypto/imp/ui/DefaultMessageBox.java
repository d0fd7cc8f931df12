/*
 * Shows a message with OK and/or Cancel buttons in an AlertDialog that cannot be cancelled, and
 * blocks the caller until one is pressed. doModal builds the dialog from the fields set by the
 * MessageBox constructor and shows it through a waiting UIOperation. onClick completes that
 * operation with the pressed button's which value, and doModal returns it.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.tellafen.crypto.MessageBox;

public class DefaultMessageBox extends MessageBox implements DialogInterface.OnClickListener
{
	/**
	 * These values equal DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE, so callers can
	 * compare doModal's return value with them directly.
	 */
	public static final int BUTTON_OK = -1;
	public static final int BUTTON_CANCEL = -2;
	private UIOperation op;
	private AlertDialog.Builder builder;

	public DefaultMessageBox(Context context, String title, String message, int buttons[])
	{
          super(context, title, message, buttons);
	}

	public DefaultMessageBox(Context context, String title, String message, int buttons[], Drawable icon)
	{
          super(context, title, message, buttons, icon);
	}

	public DefaultMessageBox()
	{
	}

	public int doModal()
	{
		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (drawable != null)
			builder.setIcon(drawable);
		builder.setCancelable(false);
		
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i] == BUTTON_CANCEL)
				builder.setNegativeButton("取消", this);
			else
			if (buttons[i] == BUTTON_OK)
				builder.setPositiveButton("确定", this);
		}

		op = new UIOperation() {
			public void doOperation() {
				builder.create().show();
			}
		};
		UIOperation.doOperation(op, true);
		
		return (Integer) op.getResult();
	}

	public void onClick(DialogInterface dialog, int which)
	{
		UIOperation.completeOperation(op, which);
	}
}
