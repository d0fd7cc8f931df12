package com.garvarel.interfacelib.example;

import android.app.Activity;
import android.os.Bundle;

import com.garvarel.interfacelib.ZAZ_api;

/**
 * The library's start, as a kiosk app uses it: an activity that makes ZAZ_api with the fingerprint type of its
 * intent's extra "fptype" (0: detect) and the card reader (mode 1), then calls it.
 */
public class ExampleActivity extends Activity {
	public ZAZ_api api;
	/**
	 * Kept as a one-element array because the ZAZ_api constructor takes an int[].
	 */
	public int[] fptype = new int[1];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, type 0 is passed.
		fptype[0] = getIntent().getIntExtra("fptype", 0);
		api = new ZAZ_api(this, fptype, 1);
	}
}
