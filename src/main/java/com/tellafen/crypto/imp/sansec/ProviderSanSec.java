/*
 * Provides SanSec devices by asking a SanSecSynManager, reached through the base class's
 * ProviderManager, for device names and wrapping each one in a DeviceSanSec. Both listDevices and
 * createSanSecDevice return no device until the provider is marked initialized, and they pass
 * along whatever Android Context setContext last stored, so the manager, the initialized flag and
 * the context need to be set first.
 */
package com.tellafen.crypto.imp.sansec;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.imp.ProviderBase;

import java.util.ArrayList;
import java.util.List;

public class ProviderSanSec extends ProviderBase {

    private DeviceSanSec device;

    private ProviderConfigSanSec config;

    @Override
    public ProviderConfigSanSec getConfig() {
        return config;
    }

    public DeviceSanSec getDevice() {
        return device;
    }

    public void setDevice(DeviceSanSec device) {
        this.device = device;
    }

    public ProviderSanSec(ProviderConfigSanSec config) {
        this.config = config;
    }

    private Context mContext;

    public void setContext(Context  context){
        this.mContext = context;
    }

    public Context getContext(){
        return mContext;
    }

    @Override
    public ProviderManager getManager() {
        return super.getManager();
    }

    /**
     * Public forwarder to the base setter, so code outside the class hierarchy can install the
     * manager that listDevices reads from.
     */
    public void setManager(ProviderManager mgr){
        super.setManager(mgr);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized();
    }

    public void setInitialized(boolean init){
        super.setInitialized(init);
    }

    @Override
    public List<? extends Device> listDevices() {
        // When the provider is not initialized, the result is an empty list rather than null.
        List<Device> list = new ArrayList<>();
        if (!isInitialized()) {
            return list;
        }
        SanSecSynManager manager = getManager().getManager();

        if(manager.getNameList()!=null){
            for(String deviceName:manager.getNameList()){
                // Each device shares this provider, the stored context and the same
                // SanSecSynManager instance.
                list.add(new DeviceSanSec(this,mContext,deviceName, getManager().getManager()));
            }
        }
        return list;
    }

    @Override
    public boolean initialize() {
        return super.initialize();
    }

    @Override
    public void finalize() {
        super.finalize();
    }

    @Override
    public void bindDevice(List<String> list, List<String> list1) {
        super.bindDevice(list, list1);
    }

    public Device createSanSecDevice(String deviceName, SanSecSynManager manager){
        if (!isInitialized()) {
            // Unlike listDevices, this returns null rather than an empty result when the provider
            // is not initialized.
            return null;
        }
        if(deviceName==null||deviceName.isEmpty()){
            return new DeviceSanSec(this,mContext,deviceName,manager);
        }
        return  new DeviceSanSec(this, mContext,deviceName, manager);
    }


}
