/*
 * Asks for a PIN in a blocking dialog and logs the chosen device in with it. createView either
 * inflates a layout supplied by the caller and finds its password field by id, or builds a table.
 * That table shows the container's certificate CN and validity, or else the device name, above a
 * password row. login shows the view through ModalDialog and waits for a button or the back key.
 * On confirmation it passes the typed text to the device's login and setCryptPwd, and on cancel it
 * throws a LoginException that wraps CancelException.
 */
package com.tellafen.crypto.imp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

public class DefaultLogin implements Login, DialogInterface.OnClickListener, DialogInterface.OnKeyListener
{
	private String title;
	private Context context;
	private ModalDialog md;
	private boolean canceled;
	/**
	 * Points at whichever field createView last made or found, and login reads it after the dialog
	 * closes; createView replaces any field set through setPasswordEdit.
	 */
	private EditText passwordEdit;
	/**
	 * A layoutId of 0 selects the built-in table; any other value is inflated, and that layout
	 * must contain an EditText with passwordEditId.
	 */
	private int layoutId=0,passwordEditId;

	public DefaultLogin()
	{
		title = "数字证书登录";
	}

	public DefaultLogin(String title)
	{
		this.title = title;
	}
	
	/**
	 * 使用外部的ui布局
	 * @param title 登录框标题
	 * @param layoutId 布局id
	 * @param passwordEditId 密码编辑框id
	 */
	public DefaultLogin(String title, int layoutId, int passwordEditId){
		this.title = title;
		this.layoutId = layoutId;
		this.passwordEditId = passwordEditId;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setPasswordEdit(EditText editText)
	{
		passwordEdit = editText;
	}

	public View createView(Device device, Container container)
	{
		if (layoutId != 0){
			LayoutInflater factory = LayoutInflater.from(context);
			View loginView = factory.inflate(layoutId, null);
			// If no view has passwordEditId, passwordEdit is null and login fails when it reads
			// the text.
			passwordEdit =(EditText) loginView.findViewById(passwordEditId);
			return loginView;
		}
		TableLayout tableLayout = new TableLayout(context);
		tableLayout.setLayoutParams(new TableLayout.LayoutParams(-1, -1));
		tableLayout.setPadding(20, 10, 20, 10);
		
		// When a container is given, its certificate rows replace the device row, so the device is
		// shown only when container is null.
		if (container != null){
			
			Cert cert = null;
			try {
				// Tries getCert(true) first and falls back to getCert(false); if both throw, cert
				// stays null and no certificate rows are added.
				cert = container.getCert(true);
			} catch (Exception ex) {
				try {
					cert = container.getCert(false);
				} catch (Exception _ex) {}
			}
			if (cert != null){
				String cn = cert.getSubjectDN().getItem("CN", 0);
				// A certificate without a CN item still gets its validity row.
				if (cn != null){
					TableRow row = new TableRow(context);
					row.setPadding(50, 15, 0, 0);
					TextView subjectLabel = new TextView(context);
					subjectLabel.setText("证  书:");
					subjectLabel.getPaint().setTextSize(45);
					TextView subjectText = new TextView(context);
					subjectText.setText(cn + "           ");
					subjectText.getPaint().setTextSize(45);
					row.addView(subjectLabel);
					row.addView(subjectText);
					tableLayout.addView(row);				
				}
				String begin = cert.getNotBeforeDateString();
				String end = cert.getNotAfterDateString();				
				TableRow validityRow = new TableRow(context);
				validityRow.setPadding(50, 5, 0, 0);
				TextView validityLabel = new TextView(context);
				validityLabel.setText("有效期:");				
				validityLabel.getPaint().setTextSize(30);
				TextView validityText = new TextView(context);
				validityText.setText(begin + " 至  " + end);
				validityText.getPaint().setTextSize(30);
				validityRow.addView(validityLabel);
				validityRow.addView(validityText);
				tableLayout.addView(validityRow);
			}
		} else if (device != null){
			TableRow deviceRow = new TableRow(context);
			deviceRow.setPadding(50, 25, 0, 0);
			TextView deviceLabel = new TextView(context);
			deviceLabel.setText("设    备:");
			deviceLabel.getPaint().setTextSize(45);
			TextView deviceName = new TextView(context);
			deviceName.setText(device.getName() + "　　　　");
			deviceName.getPaint().setTextSize(45);
			deviceRow.addView(deviceLabel);
			deviceRow.addView(deviceName);
			tableLayout.addView(deviceRow);
		}

		TableRow passwordRow = new TableRow(context);
		passwordRow.setPadding(50, 5, 0, 0);
		TextView passwordLabel = new TextView(context);
		passwordLabel.setText("密  码:");
		passwordLabel.getPaint().setTextSize(45);
		// The built-in field is created fresh on each call, so text from a previous dialog never
		// carries over.
		EditText editText = new EditText(context);
		editText.setInputType(0x81);
		passwordEdit = editText;
		passwordRow.addView(passwordLabel);
		passwordRow.addView(passwordEdit);
		tableLayout.addView(passwordRow);
		
		return tableLayout;
	}

	public void login(Device device, Container container) throws LoginException, ConnectionException
	{
		md = new ModalDialog(context, title, createView(device, container));
		md.getBuilder().setPositiveButton("确定", this);
		md.getBuilder().setNegativeButton("取消", this);
		md.getBuilder().setOnKeyListener(this);
		md.doModal();

		// The negative button or the back key leaves canceled true, and only the positive button
		// reaches the login below.
		if (canceled)
			throw new LoginException(new CancelException());
		else
		{
			String pwd = passwordEdit.getText().toString();
			// login runs on the container's device when a container is given and otherwise on
			// device; if it throws, the password is never stored below.
			if (container != null) container.getDevice().login(pwd);
			else device.login(pwd);
                        // Stores the password on the same device that was logged in.
                        if (container != null) container.getDevice().setCryptPwd(pwd);
                        else device.setCryptPwd(pwd);
		}
	}

	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
			canceled = false;
		else
			canceled = true;
		md.notifyDoModalToComplete();
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			canceled = true;
			md.notifyDoModalToComplete();
		}
		return false;
	}
}
