/*
 * Keeps one shared instance that watches screen broadcasts while the provider manager has a
 * PKCS#11 device. On each user-present broadcast, the receiver checks the manager's current
 * devices. If none of them is a PKCS#11 device, it resets, finalizes and initializes the manager
 * again so that devices are searched for afresh. The receiver reaches the manager through the
 * static instance, so getInstance must run before any broadcast arrives.
 */
package com.tellafen.crypto.util;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.imp.pkcs11.DevicePkcs11;

import java.lang.reflect.Method;
import java.util.List;

public class ProviderCheckServer {
	private Context mContext;
	private ScreenBroadcastReceiver receiver;
	private ProviderManager mProviderManager;

	private ProviderCheckServer() {
	}

	private static ProviderCheckServer providerCheckServer = null;

	/**
	 * Only the first call sets the provider manager and builds the receiver; later calls replace
	 * only the context and ignore their providerManager argument.
	 */
	public static ProviderCheckServer getInstance(Context mContext,ProviderManager providerManager){
		if(providerCheckServer == null){
			providerCheckServer = new ProviderCheckServer();
			providerCheckServer.mContext = mContext;
			providerCheckServer.mProviderManager = providerManager;
			providerCheckServer.receiver = new ScreenBroadcastReceiver();
			try {
				// If the lookup throws, the method field stays null and isScreenOn reports false.
				mReflectScreenState = PowerManager.class.getMethod("isScreenOn");
			} catch (Exception e) {
				Log.d("", "API < 7," + e);
			}
		}else{
			providerCheckServer.mContext = mContext;
		}
		return providerCheckServer;
	}


	public  void startScreenBroadcastReceiver(){

		boolean isPkcs11Device = false;
		List<Device> devices = providerCheckServer.mProviderManager.listDevice();
		// One PKCS#11 device anywhere in the list is enough to enable the receiver; with none,
		// nothing is registered.
		for(Device device : devices){
			if(device instanceof DevicePkcs11){
				isPkcs11Device =  true;
			}
		}

		if(isPkcs11Device){
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			mContext.registerReceiver(receiver, filter);
		}
	}
	public void stopScreenStateUpdate() {
		// Android throws IllegalArgumentException when unregistering a receiver that isn't
		// registered, which is the case when start found no PKCS#11 device.
		mContext.unregisterReceiver(receiver);
	}

	private static class ScreenBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen-on and screen-off arrive here too but change nothing; only user-present
			// triggers work.
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			} else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				//屏幕锁屏后重新去搜索pkcs11设备
				List<Device> devices = providerCheckServer.mProviderManager.getDevices();
				boolean isAndroidDevice = true;
				for(Device device : devices){
					if(device instanceof DevicePkcs11){
						isAndroidDevice = false;
					}
				}
				// The order is reset, then finalize, then initialize, so the manager is rebuilt
				// from a cleared state before it searches again.
				if(isAndroidDevice){
					providerCheckServer.mProviderManager.reset();
					providerCheckServer.mProviderManager.finalize();
					providerCheckServer.mProviderManager.initialize();
				}
			}
		}
	}

	private static Method mReflectScreenState;

	private static boolean isScreenOn(PowerManager pm) {
		Object ret = null;
		try {
			// A null method field throws here and is caught, so the result is false rather than a
			// crash.
			ret = mReflectScreenState.invoke(pm);
		} catch (Exception e) {
			return false;
		}
		return (Boolean) ret;
	}

	public static final boolean isScreenLocked(Context c) {
		android.app.KeyguardManager mKeyguardManager = (KeyguardManager) c
				.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard restricts input, as when the lock screen is showing.
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}



}
