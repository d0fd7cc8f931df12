/*
 * Creates DeviceZfsim objects for the zfsim module. setContext must come first, because initialize
 * passes that Android context to zfSimKeyInterface. listDevices returns an empty list until
 * initialize has succeeded. bindDevice limits listing to identifiers whose paired type is
 * "zfsim-key"; when nothing is bound, listDevices asks the interface for all device addresses.
 * Every device receives the config's appName, and none is opened here.
 */
package com.tellafen.crypto.imp.zfsim;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ProviderZfsim extends ProviderBase {

	private ProviderConfigZfsim config;

	protected List<String> bindedDevice = new ArrayList<String>();

	private Context context;

	public ProviderZfsim(ProviderConfigZfsim config) {
		this.config = config;
	}

	@Override
	public ProviderConfigZfsim getConfig() {
		return config;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public boolean initialize() {
		// Clearing the flag first means a failed or throwing attempt leaves the provider
		// uninitialized.
		setInitialized(false);
		try {
			boolean ret = zfSimKeyInterface.initialize(this.context);
			if (ret) {
				LogUtil.info(getConfig().getName(), "module init success");
				setInitialized(true);
				return true;
			}

			LogUtil.info(getConfig().getName(), "module init false");
			return false;

		} catch (Exception ex) {
			LogUtil.error(getConfig().getName(), "init fail", ex);
			return false;
		}
	}

	/**
	 * Only logs and clears the initialized flag; no device or interface call is made.
	 */
	@Override
	public void finalize() {
		try {
			LogUtil.info(getConfig().getName(), "finalize ok");
		} catch (Throwable t) {
			LogUtil.error(getConfig().getName(), "finalize fail", t);
		}
		setInitialized(false);
	}

	@Override
	public void bindDevice(List<String> deviceTypes,
			List<String> deviceIdentifies) {
		// Clearing first means null arguments unbind everything, and listing then falls back to
		// all devices.
		bindedDevice.clear();
		if (deviceIdentifies == null || deviceTypes == null){
			
			return;
		}
		
		// The lists are paired by index, so deviceIdentifies must be at least as long as
		// deviceTypes. For example, types ["zfsim-key", "other"] with identifiers ["A", "B"] binds
		// only "A".
		for (int i = 0; i < deviceTypes.size(); i++) {
			if (deviceTypes.get(i).equals("zfsim-key"))
				bindedDevice.add(deviceIdentifies.get(i));
		}
	}

	@Override
	public List<? extends Device> listDevices() {
		List<Device> ds = new ArrayList<Device>();
		if (!this.isInitialized())
			return ds;
		try {
			// This refers to the bound list itself, so a bound list is used as-is instead of
			// querying the interface.
			List<String> slot = bindedDevice;
			if (slot.isEmpty())
				slot = zfSimKeyInterface.listDevices();

			LogUtil.debug(this.getConfig().getName(),
					"getDeviceList find slot count " + slot.size());

			for (int i = 0; i < slot.size(); i++) {
				Device d = new DeviceZfsim(this, slot.get(i), config
						.getAppName());

				ds.add(d);
				LogUtil.debug(this.getConfig().getName(),
						"add device,id=" + slot.get(i));
			}
		} catch (Exception ex) {
			// Errors are only logged, so callers get whatever devices were added before the
			// failure, possibly none.
			LogUtil.error(getConfig().getName(), "list devices failed", ex);
		}
		return ds;
	}

}
