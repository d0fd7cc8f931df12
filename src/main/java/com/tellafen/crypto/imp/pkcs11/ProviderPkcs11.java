/*
 * Loads the native libraries named in a ProviderConfigPkcs11, opens the PKCS#11 module through the
 * wrapper, and lists one DevicePkcs11 for each slot that has a token present. initialize must
 * succeed before listDevices returns anything. finalize releases the module and clears the
 * initialized flag. The module field is the state these calls share; the Context is only stored
 * and handed back.
 */
package com.tellafen.crypto.imp.pkcs11;

import android.content.Context;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.config.ProviderConfig;
import com.tellafen.crypto.imp.ProviderBase;
import com.tellafen.crypto.util.LogUtil;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 实现PKCS#11接口的Provider<br/>
 * 基于ProviderConfigPkcs11
 * </p>
 */
public class ProviderPkcs11 extends ProviderBase {

    private ProviderConfigPkcs11 config;

    public ProviderConfig getConfig() {
        return config;
    }

    public ProviderPkcs11(ProviderConfigPkcs11 config) {
        this.config = config;
    }

    private Context context;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    private iaik.pkcs.pkcs11.Module module;

    /**
     * Returns false instead of throwing. It logs either a missing file or any Throwable from
     * System.load, which includes UnsatisfiedLinkError.
     */
    private boolean loadLib(String path) {
        File f = new File(path);
        if (!f.exists()) {
            LogUtil.error(getConfig().getName(), "init fail: lib " + f.getPath()
                    + " not exist");
            return false;
        }

        try {
            System.load(f.getPath()); //load dynamic library.
        } catch (Throwable ex) {
            LogUtil.error(getConfig().getName(), "init fail: can not load lib "
                    + f.getPath(), ex);
            return false;
        }

        LogUtil.info(getConfig().getName(), "load lib: " + f.getPath());

        return true;
    }

    @Override
    public boolean initialize() {
        // Cleared first so that every early return leaves the provider marked uninitialized.
        setInitialized(false);

        //load lib

        String pkcs11Lib = config.getPkcs11Lib();
        String wrapperLib = config.getWrapperLib();

        // The load order is fixed: the config list first, then the module, then the wrapper. The
        // first failure stops initialization.
        if (config.getLibs() != null) {
            String[] libs = config.getLibs();

            for (String s : libs) {
                if (!loadLib(s)) {
                    return false;
                }
            }
        }

        if (pkcs11Lib != null) {
            if (!loadLib(pkcs11Lib)) {
                return false;
            }
        }

        if (!loadLib(wrapperLib)) {
            return false;
        }

        //initialize
        try {
            // With no module path configured, the wrapper path is passed as both the module and
            // the wrapper.
            if (pkcs11Lib == null) {
                module = iaik.pkcs.pkcs11.Module.getInstance(wrapperLib, wrapperLib);
            } else {
                module = iaik.pkcs.pkcs11.Module.getInstance(pkcs11Lib, wrapperLib);
            }
            // A 401 error code from this call is caught below and counts as success, so the
            // provider is still marked initialized.
            module.initialize(new DefaultInitializeArgs());

        } catch (PKCS11Exception ex) {
            //401 = CKR_CRYPTOKI_ALREADY_INITIALIZED
            if (ex.getErrorCode() != 401L) {
                LogUtil.error(getConfig().getName(), "init fail", ex);
                return false;
            }
        } catch (Exception ex) {
            LogUtil.error(getConfig().getName(), "init fail", ex);
            return false;
        }

        LogUtil.info(getConfig().getName(), "module init success");

        setInitialized(true);
        return true;
    }

    @Override
    public void finalize() {
        // Finalizing is only tried when a module exists. Failures are logged and not thrown, the
        // flag is cleared either way, and the module reference is kept.
        if (module != null) {
            try {
                module.finalize(null);
                LogUtil.info(getConfig().getName(), "finalize ok");
            } catch (Throwable ex) {
                LogUtil.error(getConfig().getName(), "finalize fail", ex);
            }
        }

        setInitialized(false);
    }

    @Override
    public List<? extends Device> listDevices() {
        List<Device> devs = new ArrayList<Device>();

        // Both guards return an empty list instead of reporting the wrong state.
        if (module == null) {
            //illegal state
            return devs;
        }
        if (!isInitialized()) {
            //illegal state
            return devs;
        }

        // Any exception, including one from getInfo, stops the loop and returns the devices added
        // so far.
        try {
            module.getInfo();
            // Passing true limits the list to slots with a token present, which is why getToken is
            // called on each slot.
            Slot[] slots = module.getSlotList(true);
            LogUtil.debug(getConfig().getName(), "getSlotList find slot count " + slots.length);
            for (int i = 0; i < slots.length; i++) {
                Device dev = new DevicePkcs11(this, slots[i].getToken());
                devs.add(dev);
                LogUtil.debug(getConfig().getName(), "add device,tokenID=" + slots[i].getToken().getTokenID());
            }
            return devs;
        } catch (Exception ex) {
            LogUtil.error(getConfig().getName(), "list devices failed", ex);
            return devs;
        }
    }
}
