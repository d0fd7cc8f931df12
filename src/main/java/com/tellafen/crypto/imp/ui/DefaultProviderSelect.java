/*
 * Presents the available providers as a scrolling list of radio buttons in a blocking dialog and
 * returns the index the user confirms. Each button is labelled with the provider config's name, in
 * list order, and the first one is pre-checked. select opens the view with ModalDialog and waits.
 * onClick and onKey record whether the user cancelled and then release that wait, after which
 * select reads the checked button.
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

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderSelect;
import com.tellafen.crypto.exception.CancelException;

import java.util.List;

public class DefaultProviderSelect implements ProviderSelect,DialogInterface.OnClickListener,DialogInterface.OnKeyListener{
    private Context context;
    private String title;
    /**
     * Holds only the outcome of the latest dialog, and every way the dialog can end sets it before
     * select is released.
     */
    private boolean canceled;
    private ModalDialog md;
    private RadioGroup group;

    public DefaultProviderSelect() {
        this.title = "容器类型";
    }

    public void setContext(Context context){
        this.context = context;
    }

    public View createView(List<Provider> providers){
        LinearLayout vlMain = new LinearLayout(this.context);
        vlMain.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        vlMain.setOrientation(LinearLayout.VERTICAL);
		// The radio group goes inside this ScrollView so that a long provider list can scroll
		// within the dialog.
		ScrollView sv = new ScrollView(context);
		sv.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		vlMain.addView(sv);
		RadioGroup rg = new RadioGroup(context);
		rg.setOrientation(LinearLayout.VERTICAL);
		int index = 0;
        for (Object obj: providers) {
            Provider provider = (Provider)obj;
            RadioButton rb = new RadioButton(this.context);
            rb.setText(provider.getConfig().getName());
            rg.addView(rb);
            if (index == 0)
                rb.setChecked(true);
            else
                rb.setChecked(false);
            index++;
        }
        this.group = rg;
        sv.addView(rg);
        return vlMain;
    }

    public int select(List<Provider> providers) throws CancelException{
        this.md = new ModalDialog(this.context,this.title,createView(providers));
        this.md.getBuilder().setPositiveButton("确定",this);
        this.md.getBuilder().setNegativeButton("取消",this);
        this.md.getBuilder().setOnKeyListener(this);
        this.md.doModal();
        // Thrown when the user pressed the negative button or the back key.
        if (this.canceled)
            throw new CancelException();
        int count = this.group.getChildCount();
        for(int i=0; i<count; i++){
            RadioButton rb = (RadioButton)this.group.getChildAt(i);
            if (rb.isChecked()){
                return i;
            }
        }
        // Reached only when the group has no checked button, as with an empty provider list.
        throw new CancelException();
    }

    public void onClick(DialogInterface dialog, int which){
        if (which == DialogInterface.BUTTON_POSITIVE)
            this.canceled = false;
        else
            this.canceled = true;
        this.md.notifyDoModalToComplete();
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK){
            this.canceled = true;
            this.md.notifyDoModalToComplete();
        }
        // The back key is not consumed, so the dialog's own back handling still runs after the
        // wait is released.
        return false;
    }
}
