/*
 * Loads the token vendor's device library for the configured link (bluetooth, OTG or TF) and lists
 * the tokens it can reach as DeviceLmkj objects. setContext must be called before initialize,
 * because both loading and enumeration use the Context. initialize sets the initialized flag that
 * listDevices checks, and bindDevice narrows which enumerated names are returned.
 */
package com.tellafen.crypto.imp.lmkj;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.util.ArrayList;
import java.util.List;

public class ProviderLmkj extends ProviderBase {

	/**
	 * Device names that listDevices accepts. When it is empty, every enumerated device is
	 * accepted.
	 */
	protected List<String> bindedDevice = new ArrayList<String>();
	protected List<String> bindedType = new ArrayList<String>();
	
	private ProviderConfigLmkj config;
	private Context context;
 
    @Override
    public ProviderConfigLmkj getConfig() {
        return config;
    }
    
    @Override
    public void setContext(Context context){
    	this.context = context;
    }
    
    @Override
    public Context getContext(){
    	return this.context;
    }
    
    public ProviderLmkj(ProviderConfigLmkj config) {
        super();
        this.config = config;
    }

	@Override
	public boolean initialize() {
		// Cleared first so that any failed attempt leaves the provider uninitialized. A null
		// context or communicateType throws inside the try, which makes the method return false.
		this.setInitialized(false);
        try {
            int nRet = 0;
            if (config.getCommunicateType().equals("bluetooth")) {
				// On API 18 and later a missing adapter aborts, and a disabled one triggers the
				// system enable request. Loading then goes on without waiting for the user's
				// answer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					BluetoothAdapter adapter;
					BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
					adapter = bluetoothManager.getAdapter();
					if (adapter == null) {
						return false;//设备不支持蓝牙
					}
					if (!(adapter.isEnabled()) && !adapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						context.startActivity(enableBtIntent);
					}
				}
				nRet = SOF_DeviceLib.SOF_LoadLibrary(context.getApplicationContext(), "1", "mToken K5", "com.longmai.security.plugin.driver.ble.BLEDriver", null, new String[]{""});
				if(nRet != 0 ){
					LogUtil.error(getConfig().getName(), "init fail");
					return false;
				}
			}else if(config.getCommunicateType().equals("OTG")){
				nRet = SOF_DeviceLib.SOF_LoadLibrary(context.getApplicationContext(), "0", "mToken OTG", "com.longmai.security.plugin.driver.otg.OTGDriver", null, new String[0]);
				if(nRet != 0){
					LogUtil.error(getConfig().getName(), "init fail");
					return false;
				}
			} else if (config.getCommunicateType().equals("TF")) {
				nRet = SOF_DeviceLib.SOF_LoadLibrary(context.getApplicationContext(), "1", "mToken TF", "com.longmai.security.plugin.driver.tf.TFDriver", "", new String[]{""});
				if (nRet != 0) {
					LogUtil.error(getConfig().getName(), "init fail");
					return false;
				}
			}
            // A communicateType other than the three handled above falls through to here and is
            // still reported as initialized.
            LogUtil.info(getConfig().getName(), "module init success");
            this.setInitialized(true);
        } catch (Exception e) {
            LogUtil.error(getConfig().getName(), "init fail", e);
            return false;
        }

        return true;
	}@Override
    public void finalize() {
        // Only logs and clears the initialized flag; it makes no call into the device library.
        try {
        	LogUtil.info(getConfig().getName(), "finalize ok");
        } catch (Throwable e) {
        	LogUtil.error(getConfig().getName(), "finalize fail", e);
        }
        this.setInitialized(false);
    }
	@Override
	public void bindDevice(List<String> types, List<String> ids) {
		// types and ids are parallel lists, and only entries whose type is "lmkj-key" keep their
		// id, so ids must be at least as long as types. Passing null for either leaves the filter
		// empty, so every device is listed.
		bindedDevice.clear();
		if (ids != null && types != null) {
			for (int i = 0; i < types.size(); i++) {
				if (types.get(i).equals("lmkj-key")) {
					bindedDevice.add(ids.get(i));
				}
			}
		}
	}
	/** The device of this provider's kind (lmkj, lmblue, lmotg, lmtf) for an enumerated name. */
	protected DeviceLmkj newDevice(String name) {
		return new DeviceLmkj(this, name, config.getAuthCode(), config.getAppName(), config.getContainerName());
	}

	@Override
	public List<? extends Device> listDevices() {
		List<DeviceLmkj> deviceLmkjs = new ArrayList<DeviceLmkj>();
		if (!this.isInitialized()) {
			return deviceLmkjs;
		}
		try {
			
			List<String> deviceInfos = new ArrayList<String>();
			// Drops any current connection before enumerating.
			SOF_DeviceLib.SOF_Disconnect();//先断开设备的连接
			int nRet = 0;
			int nErrorCode = 0;
			nRet = SOF_DeviceLib.SOF_EnumDevices(context.getApplicationContext(), deviceInfos);
			// On failure the library error goes through checkMessage with no device. Recognised
			// codes throw, are caught below and give an empty list; any other code falls through
			// and the names already collected are used.
			if(nRet != 0)
			{
				nErrorCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(getConfig().getName(), "枚举蓝牙设备失败，错误码:" + nErrorCode);
				ErrorMessage.checkMessage(nErrorCode,null);
			}
			
			LogUtil.debug(getConfig().getName(),"getDeviceList find slot count " + deviceInfos.size());
			for (int i = 0; i < deviceInfos.size(); i++) {
				if (bindedDevice.isEmpty()) {
					deviceLmkjs.add(newDevice(deviceInfos.get(i)));
					LogUtil.debug(getConfig().getName(), "add device,id=" + deviceInfos.get(i));
				} else if (bindedDevice.contains(deviceInfos.get(i))) {
					deviceLmkjs.add(newDevice(deviceInfos.get(i)));
					LogUtil.debug(getConfig().getName(), "add device,id=" + deviceInfos.get(i));
				}
			}
			return deviceLmkjs;
        } catch (Exception e) {
            LogUtil.error(getConfig().getName(), "list devices failed", e);
        }
        return deviceLmkjs;
	}

    
}
