/*
 * Shows the devices as a radio list in a blocking dialog and returns the position of the one the
 * user checked. createView adds a button per device in list order, labels it with the device name
 * and checks the first. select opens the view through ModalDialog and waits for a button or the
 * back key. It throws CancelException when the user backs out.
 */
package com.tellafen.crypto.imp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.exception.CancelException;

import java.util.List;

public class DefaultDeviceSelect implements DeviceSelect, DialogInterface.OnClickListener, DialogInterface.OnKeyListener
{
	private String title;
	private Context context;
	private ModalDialog md;
	private boolean canceled;
	private RadioGroup group;

	public DefaultDeviceSelect()
	{
		title = "选择设备";
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	public View createView(List<Device> devices)
	{
		// Unlike the certificate and provider pickers, this one places the group directly in the
		// layout with no ScrollView around it.
		LinearLayout vlMain = new LinearLayout(context);
		vlMain.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		vlMain.setOrientation(LinearLayout.VERTICAL);

		RadioGroup rg = new RadioGroup(context);
		rg.setOrientation(LinearLayout.VERTICAL);
		
		int index = 0;
		for (Object obj : devices) {
			Device dev = (Device) obj;
			RadioButton rb = new RadioButton(context);
			rb.setText(dev.getName());
			rg.addView(rb);
			
			if (index == 0)
				rb.setChecked(true);
			else
				rb.setChecked(false);
			index++;
		}
		this.group = rg;
		vlMain.addView(rg);		
		
		return vlMain;
	}

	public int select(List<Device> devices) throws CancelException
	{
		md = new ModalDialog(context, title, createView(devices));
		md.getBuilder().setPositiveButton("确定", this);
		md.getBuilder().setNegativeButton("取消", this);
		md.getBuilder().setOnKeyListener(this);
		md.doModal();
		// onClick or onKey wrote canceled just before the wait was released.
		if (canceled)
			throw new CancelException();
		
		int count = group.getChildCount();
		for (int i = 0; i < count; i++) {
			RadioButton rb = (RadioButton) group.getChildAt(i);
			if (rb.isChecked()) {
				// The child index equals the device's list index because the buttons were added in
				// list order.
				return i;
			} 
		}
		throw new CancelException();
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
