/*
 * Abstract dialog description holding a Context, title, message, button codes and an optional
 * Drawable; subclasses implement doModal to show it and return an int. Creator obtains the
 * concrete subclass from the ObjectFactory singleton and fills it through setters, so
 * factory-loading exceptions reach the caller unchanged.
 */
package com.tellafen.crypto;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tellafen.crypto.exception.InitAssistorException;
import com.tellafen.crypto.exception.ObjectCreateException;

public abstract class MessageBox {
	
	/**
	 * Same values as Android's DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
	 */
	public static final int BUTTON_OK = -1;
	public static final int BUTTON_CANCEL = -2;
	
	protected Context context;
	protected String title;
	protected String message;
	/**
	 * The constructors and setButtons store the array as given, not copied, so later changes to
	 * the caller's array show here.
	 */
	protected int[] buttons;
	protected Drawable drawable;
	
	public MessageBox() {}
	
	public MessageBox(Context context, String title, String message, int buttons[]) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.buttons = buttons;
	}
	
	public MessageBox(Context context, String title, String message, int buttons[], Drawable drawable) {
		this.context = context;
		this.title = title;
		this.message = message;
		this.buttons = buttons;
		this.drawable = drawable;
	}
	
	public Context getContext() {
		return context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public Drawable getDrawable() {
		return drawable;
	}
	
	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
	
	public int[] getButtons() {
		return buttons;
	}
	
	public void setButtons(int[] buttons) {
		this.buttons = buttons;
	}
	
	public abstract int doModal();
	
	public static class Creator {
		/**
		 * This overload does not set the drawable, so the object keeps whatever drawable the
		 * factory gave it.
		 */
		public static MessageBox create(Context context, String title, String message, int buttons[])
			throws ObjectCreateException, InitAssistorException {
			MessageBox msg = ObjectFactory.getInstance(context).createMessageBox();
			msg.setTitle(title);
			msg.setContext(context);
			msg.setMessage(message);
			msg.setButtons(buttons);
			
			return msg;
		}
		
		public static MessageBox create(Context context, String title, String message, int buttons[], Drawable drawable)
			throws ObjectCreateException, InitAssistorException {
			MessageBox msg = ObjectFactory.getInstance(context).createMessageBox();
			msg.setTitle(title);
			msg.setContext(context);
			msg.setMessage(message);
			msg.setButtons(buttons);
			msg.setDrawable(drawable);
			
			return msg;
		}
	}
}
