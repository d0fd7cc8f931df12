/*
 * Manages the zfnzsim key module's lifecycle and lists its devices. initialize asks
 * zfnzSimKeyInterface to start with the current context and records the outcome in the initialized
 * flag. listDevices returns an empty list until that flag is set. bindDevice stores an optional
 * set of device ids; when it holds any, listDevices wraps those ids instead of asking the module
 * for its own list. Each id becomes a DeviceZfnzsim tied to this provider and the configured app
 * name.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ProviderZfnzsim extends ProviderBase {

	private ProviderConfigZfnzsim config;
	/**
	 * Ids kept by bindDevice. An empty list means listDevices enumerates devices from the module
	 * instead.
	 */
	protected List<String> bindedDevice = new ArrayList<String>();
	protected List<String> bindedType = new ArrayList<String>();

	public ProviderZfnzsim(ProviderConfigZfnzsim config) {
		this.config = config;
	}

	@Override
	public ProviderConfigZfnzsim getConfig() {
		return this.config;
	}

	@Override
	public boolean initialize() {
		// The flag is cleared first, so a false result or an exception leaves the provider marked
		// as not initialized.
		setInitialized(false);
		try {
			boolean res = zfnzSimKeyInterface.initialize(getContext());
			if(!res) {
				LogUtil.info(getConfig().getName(), "module init false");
				return false;
			}
			LogUtil.info(getConfig().getName(), "module init success");
			setInitialized(true);
		} catch (Exception e) {
			LogUtil.error(getConfig().getName(), "init fail", e);
			return false;
		}
		return true;
	}

	@Override
	public void finalize() {
		try {
			LogUtil.info(getConfig().getName(), "finalize ok");
		} catch (Throwable e) {
			LogUtil.error(getConfig().getName(), "finalize fail", e);
		}
		// Clearing the flag makes later listDevices calls return an empty list.
		setInitialized(false);
	}

	@Override
	public void bindDevice(List<String> idTypes, List<String> ids) {
		// Clearing runs before the null check, so a call with null lists drops any earlier binding
		// and restores module enumeration.
		bindedDevice.clear();
		if(ids==null||idTypes==null)return;
		// The two lists are paired by index, so ids must be at least as long as idTypes. Only the
		// type "zfnzsim-key" is kept: types [x, zfnzsim-key] with ids [a, b] binds just b.
		for(int i=0;i<idTypes.size();i++){
			if (idTypes.get(i).equals("zfnzsim-key")){
				bindedDevice.add(ids.get(i));
			}
				
		}
	}

	@Override
	public List<? extends Device> listDevices() {
		List<Device> devs = new ArrayList<Device>();
		if (!isInitialized()) {
			return devs;
		}
		try {
			List<String> slotIds;
			if(bindedDevice.isEmpty()){
				slotIds = zfnzSimKeyInterface.listDevices();
			}
			else{
				slotIds = bindedDevice;
			}
			
			LogUtil.debug(getConfig().getName(), "getDeviceList find slot count " + slotIds.size());
			for (int i = 0; i < slotIds.size(); i++) {
				devs.add(new DeviceZfnzsim(this, slotIds.get(i), config.getAppName()));
				LogUtil.debug(getConfig().getName(), "add device,id=" + slotIds.get(i));
			}
		} catch (Exception e) {
			LogUtil.error(getConfig().getName(), "list devices failed", e);
		}
		return devs;
	}

}
