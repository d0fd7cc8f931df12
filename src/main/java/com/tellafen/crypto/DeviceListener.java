/*
 * Base class for device and container event callbacks whose methods all have empty bodies, so a
 * subclass overrides only the events it handles; DataChangeType labels the change reported to
 * onDeviceDataChanged.
 */
package com.tellafen.crypto;

public abstract class DeviceListener {
	
	public enum DataChangeType {
		Create,
		Update,
		Delete
	}
	
	public void onDeviceAdded(Device device) {}
	
	public void onDeviceRemoved() {}
	
	public void onDeviceDataChanged(Device device, String containerName, DataChangeType type) {}
	
	public void onContainerCreated(Container container) {}
	
	public void onContainerDataChanged(Container container) {}
	
	public void onContainerDeleted(Device device) {}
	
	public void onBeginTrans(Device device, String action) {}
	
	public void onEndTrans(Device device, String action, boolean result) {}
}
