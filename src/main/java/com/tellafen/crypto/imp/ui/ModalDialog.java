/*
 * Wraps an AlertDialog.Builder so that a calling thread can show a dialog and block until a
 * listener calls notifyDoModalToComplete. Buttons and listeners must be added through getBuilder
 * before doModal, because the dialog is created from the builder inside the posted operation.
 */
package com.tellafen.crypto.imp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class ModalDialog
{
	private AlertDialog.Builder builder;
	private UIOperation op;

	public AlertDialog.Builder getBuilder()
	{
		return builder;
	}

	public ModalDialog(Context context, String title, View view)
	{
		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(view);
	}

	public void doModal()
	{
		op = new UIOperation() {
			public void doOperation() {
				AlertDialog ad = builder.create();
				ad.setCanceledOnTouchOutside(false);
				ad.show();
			}
		};
		UIOperation.doOperation(op, true);
	}

	public void notifyDoModalToComplete()
	{
		UIOperation.completeOperation(op, null);
	}
}
