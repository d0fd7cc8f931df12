package com.tellafen.crypto.imp;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.config.ProviderConfig;

import java.util.List;

/**
 * Common state of the providers: the context and the manager they belong to, and whether they are
 * initialized. Each provider gives its config and lists its devices.
 */
public abstract class ProviderBase implements Provider {

    /**
     * The context and manager are null until their setters run, since the no-argument constructor
     * sets neither.
     */
    private Context context;

    private ProviderManager manager;

    /**
     * False until initialize runs, and finalize sets it back to false.
     */
    private boolean initialized = false;

    public ProviderBase() {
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
    public void setManager(ProviderManager manager) {
        this.manager = manager;
    }

    @Override
    public ProviderManager getManager() {
        return manager;
    }

    @Override
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * A provider with nothing to load is ready at once.
     */
    @Override
    public boolean initialize() {
        setInitialized(true);
        return true;
    }

    /**
     * This overrides Object.finalize, so the garbage collector may also call it. It only clears
     * the flag.
     */
    @Override
    public void finalize() {
        setInitialized(false);
    }

    /**
     * No device binding by default: every device found is listed.
     */
    @Override
    public void bindDevice(List<String> devices, List<String> labels) {
    }

    @Override
    public abstract ProviderConfig getConfig();

    @Override
    public abstract List<? extends Device> listDevices();
}
