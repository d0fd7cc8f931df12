/*
 * Contract for a device provider that holds a Context and its ProviderManager, carries an
 * initialized flag, exposes its ProviderConfig, lists its devices and binds device entries to
 * labels.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.config.ProviderConfig;

import java.util.List;

public interface Provider {
    
    public void setContext(Context context);
    public Context getContext();
    
    public void setManager(ProviderManager manager);
    public ProviderManager getManager();
    
    public boolean initialize();
    /**
     * An implementing class's public finalize() overrides Object.finalize, so the garbage
     * collector may also call it.
     */
    public void finalize();
    
    public ProviderConfig getConfig();
    
    public List<? extends Device> listDevices();

    public void bindDevice(List<String> devices, List<String> labels);

    public void setInitialized(boolean initialized);
    public boolean isInitialized();
}
