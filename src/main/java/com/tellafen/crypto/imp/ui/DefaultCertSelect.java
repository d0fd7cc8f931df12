/*
 * Lets the user pick one certificate from a list in a blocking dialog. createView builds a
 * scrolling radio group labelled with each certificate's CN item and checks the first entry.
 * select shows it through ModalDialog and waits, while the button and key listeners record whether
 * the user cancelled and release the wait. select then returns the index of the checked button,
 * which matches the list order.
 */
package com.tellafen.crypto.imp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.exception.CancelException;

import java.util.List;

public class DefaultCertSelect implements CertSelect, DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
	private String title;
	private Context context;
	private ModalDialog md;
	/**
	 * Set by every path that ends the dialog, so select reads the value from the current run.
	 */
	private boolean canceled;
	private RadioGroup group;

	public DefaultCertSelect() {
		title = "选择证书";
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public View createView(List<Cert> certs) {
		LinearLayout vlMain = new LinearLayout(context);
		vlMain.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		vlMain.setOrientation(LinearLayout.VERTICAL);
		ScrollView sv = new ScrollView(context);
		sv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		vlMain.addView(sv);

		RadioGroup rg = new RadioGroup(context);
		rg.setOrientation(LinearLayout.VERTICAL);
		
		int index = 0;
		for (Object obj : certs) {
			Cert cert = (Cert) obj;
			RadioButton rb = new RadioButton(context);
			rb.setText(cert.getSubjectDN().getItem("CN", 0));
			rg.addView(rb);
			
			if (index == 0)
				rb.setChecked(true);
			else
				rb.setChecked(false);
			index++;
		}
		// Kept so that select can find the checked button after the dialog closes.
		this.group = rg;
		sv.addView(rg);	
		
		return vlMain;
	}

	public int select(List<Cert> certs) throws CancelException {
		md = new ModalDialog(context, title, createView(certs));
		md.getBuilder().setPositiveButton("确定", this);
		md.getBuilder().setNegativeButton("取消", this);
		md.getBuilder().setOnKeyListener(this);
		md.doModal();
		// The cancel button and the back key both set canceled, so either one ends in
		// CancelException.
		if (canceled)
			throw new CancelException();
		
		int count = group.getChildCount();
		for (int i = 0; i < count; i++) {
			RadioButton rb = (RadioButton) group.getChildAt(i);
			if (rb.isChecked()) {
				return i;
			} 
		}
		// Reached when no button is checked, for example when the list is empty.
		throw new CancelException();
	}

	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE)
			canceled = false;
		else
			canceled = true;
		md.notifyDoModalToComplete();
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			canceled = true;
			md.notifyDoModalToComplete();
		}
		// Returning false leaves the key event unconsumed, so the dialog still handles it.
		return false;
	}
}
