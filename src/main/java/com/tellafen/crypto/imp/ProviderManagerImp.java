/*
 * Gathers a list of Provider objects and walks the chain from provider to device to container to
 * certificate, caching each level in a field so later lookups reuse it. Providers are registered
 * with a check that skips duplicate names, and each one receives this manager and the current
 * Context. initialize runs every provider's initialize once and then sets inited. listDevice,
 * listContainer and listCert each fill the level they need when it is null, and closeAllDevice
 * drops devices, containers and certs together so the three caches stay consistent. The select
 * methods choose on their own when exactly one candidate exists, otherwise hand the list to a
 * chooser, and remember the result. Device creation and deletion calls are forwarded to the
 * registered providers of the matching subclass.
 */
package com.tellafen.crypto.imp;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Progress;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.ProviderSelect;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;
import com.tellafen.crypto.fingerprint.BiometricPromptManager;
import com.tellafen.crypto.imp.config.CryptoConfigFactoryImp;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.sansec.ProviderSanSec;
import com.tellafen.crypto.imp.sansec.SanSecSynManager;
import com.tellafen.crypto.imp.securecore.ProviderSecureCore;
import com.tellafen.crypto.imp.ui.DefaultCertSelect;
import com.tellafen.crypto.imp.ui.DefaultDeviceSelect;
import com.tellafen.crypto.imp.ui.DefaultLogin;
import com.tellafen.crypto.imp.ui.DefaultProgress;
import com.tellafen.crypto.imp.ui.DefaultProviderSelect;
import com.tellafen.crypto.imp.ui.UIThread;
import com.tellafen.crypto.util.ProviderCheckServer;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

public class ProviderManagerImp implements ProviderManager {
    private Context context;
    /**
     * Result of the last listDevice; null means not listed yet or closed, and the lazy getters
     * treat null as the signal to enumerate again.
     */
    private List<Device> devices;
    /**
     * Containers gathered from every listed device; null makes listCert run listContainer first.
     */
    private List<Container> containers;
    /**
     * Certificates collected by listCert; null until first loaded, and set back to null by
     * closeAllDevice and reset.
     */
    private List<Cert> certs;
    private List<Provider> providers = new ArrayList<Provider>();
    /**
     * selectCert, selectDevice and provider hold the last choices of the select methods; the cert
     * and device choices are returned again while the caller does not ask to reselect.
     */
    private Cert selectCert = null;
    private Device selectDevice = null;
    private Provider provider = null;
    /**
     * Set at the end of initialize and cleared by finalize; it stops the providers from being
     * initialized twice.
     */
    private boolean inited = false;
    private BiometricPromptManager biomanager;
    private Login defaultLogin = null;
    private Progress defaultProgress = null;
    private String license;
    /**
     * When true, initialize wraps provider initialization in a begin and end call on the default
     * progress display.
     */
    private boolean enableProgress = false;
    private SanSecSynManager manager;
    private DeviceListener listener;

    public ProviderManagerImp() {
    }

    @Override
    public void clearProviders() {
        providers.clear();
    }

    /**
     * Context and manager are set before the duplicate check, so a rejected duplicate is still
     * wired to this manager. Duplicates are judged by config name: adding a second provider whose
     * config is named "A" leaves the list unchanged.
     */
    @Override
    public void addProvider(Provider provider) {
        provider.setManager(this);
        provider.setContext(context);
        for (Provider p : providers) {
            if (p.getConfig().getName().equals(provider.getConfig().getName())) {
                return;
            }
        }
        this.providers.add(provider);
    }

    @Override
    public void addProviders(List<Provider> providerList) {
        for (Provider provider : providerList) {
            addProvider(provider);
        }
    }

    @Override
    public List<Provider> getProviders() {
        return providers;
    }

    /**
     * Adopts the given list by reference and skips addProvider's duplicate-name check, so later
     * clearProviders or addProvider calls change the caller's list.
     */
    @Override
    public void setProviders(List<Provider> providers) {
        for (Provider provider : providers) {
            provider.setContext(context);
            provider.setManager(this);
        }
        this.providers = providers;
    }

    /**
     * Providers come from the configuration that CryptoConfigFactoryImp builds for the context; a
     * CryptoConfigException is thrown before the list is touched.
     */
    @Override
    public void addProvidersFromAssistor(Context context) throws CryptoConfigException {
        CryptoConfigFactoryImp factory = new CryptoConfigFactoryImp();
        CryptoConfig config = factory.createFromAssistor(context);
        this.addProviders(config.createProviders());
    }

    /**
     * Same as the one-argument form, but the listener and version checker go to the factory, which
     * may also fail with VersionCheckException or PendingException.
     */
    @Override
    public void addProvidersFromAssistor(Context context, CryptoConfigListener listener, VersionChecker impl) throws CryptoConfigException, VersionCheckException, PendingException {
        CryptoConfigFactoryImp factory = new CryptoConfigFactoryImp();
        CryptoConfig config = factory.createFromAssistor(context, listener, impl);
        addProviders(config.createProviders());
    }

    /**
     * The config is read from the named asset stream, which is handed to factory.create and not
     * closed in this method.
     */
    @Override
    public void addProvidersFromLocal(Context context, String assetName) throws CryptoException, IOException {
        CryptoConfigFactory factory = CryptoConfigFactory.getInstance(context);
        CryptoConfig config = factory.create(context, context.getAssets().open(assetName));
        this.addProviders(config.createProviders());
    }

    @Override
    public void addProvidersFromConfig(CryptoConfig config) {
        this.addProviders(config.createProviders());
    }

    /**
     * Every registered provider gets the same name and id lists.
     */
    @Override
    public void bindDevice(List<String> names, List<String> ids) {
        for (Provider p : providers) {
            p.bindDevice(names, ids);
        }
    }

    @Override
    public void setDefaultLogin(Login login) {
        defaultLogin = login;
    }

    /**
     * With no login set, a new DefaultLogin is built on each call and not stored.
     */
    @Override
    public Login getDefaultLogin() {
        if (defaultLogin != null) {
            return defaultLogin;
        } else {
            return new DefaultLogin();
        }
    }

    /**
     * Creates and stores a DefaultProgress on first use. The context is pushed again on every
     * call, so a context given later through setContext reaches an existing progress object.
     */
    @Override
    public Progress getDefaultProgress() {
        if (defaultProgress != null) {
            defaultProgress.setContext(context);
            return defaultProgress;
        } else {
            setDefaultProgress(new DefaultProgress());
            return defaultProgress;
        }
    }

    @Override
    public void setDefaultProgress(Progress progress) {
        // progress must be non-null, because setContext is called on it at once.
        defaultProgress = progress;
        defaultProgress.setContext(context);
    }

    @Override
    public boolean isEnableProgress() {
        return enableProgress;
    }

    @Override
    public void setEnableProgress(boolean enableProgress) {
        this.enableProgress = enableProgress;
    }

    /**
     * Closes the devices and drops every cache and both cert and device selections. The providers,
     * the inited flag and the chosen provider are kept.
     */
    @Override
    public void reset() {
        closeAllDevice();
        containers = null;
        certs = null;
        selectCert = null;
        selectDevice = null;
    }

    /**
     * Providers registered later get this context through addProvider or setProviders.
     */
    @Override
    public void setContext(Context context) {
        this.context = context;
        for (Provider p : providers) {
            p.setContext(context);
        }
    }

    /**
     * The license is also handed to the LICENSE singleton, which SignerBase checks before signing.
     * The singleton's context is set first from the current field, so setContext should be called
     * before this.
     */
    @Override
    public void setLicense(String license) throws CryptoConfigException {
        this.license = license;
        LICENSE.getInstance().setContext(context);
        LICENSE.getInstance().setLicense(license);
    }

    public String getLicense() {
        return license;
    }

    /**
     * Returns early when already initialized or when no providers are registered. In the empty
     * case inited stays false, so a call made after providers are added still runs.
     */
    @Override
    public void initialize() {
        Log.d("inited manager", "" + inited);
        if (isInited()) {
            return;
        }
        if (providers.isEmpty()) {
            return;
        }
        // The UI thread starts before any provider initializes; finalize stops it.
        UIThread.startUIThread();
        if (isEnableProgress()) {
            getDefaultProgress().beginProgress("初始化中", "正在初始化数字证书驱动...", 0);
        }
        Log.d("Providers", providers.toString());
        for (Provider p : providers) {
            Log.d("Provider", p.toString());
            p.initialize();
        }
        if (isEnableProgress()) {
            getDefaultProgress().endProgress();
        }
        inited = true;
    }

    /**
     * Same steps as initialize(), plus biometric setup and registering the screen broadcast
     * receiver with the application context.
     */
    @Override
    public void initialize(Activity activity) {
        Log.d("inited manager", "" + inited);
        if (isInited()) {
            return;
        }
        if (providers.isEmpty()) {
            return;
        }
        UIThread.startUIThread();
        if (isEnableProgress()) {
            getDefaultProgress().beginProgress("初始化中", "正在初始化数字证书驱动...", 0);
        }
        Log.d("Providers", providers.toString());
        for (Provider p : providers) {
            Log.d("Provider", p.toString());
            p.initialize();
        }
        if (isEnableProgress()) {
            getDefaultProgress().endProgress();
        }
        // The biometric manager is built only once. If BiometricPromptManager.from throws a
        // RuntimeException, it stays null, and isSupportFp and hasEnrolls then return false.
        if (biomanager == null) {
            try {
                biomanager = BiometricPromptManager.from(activity);
                setBManager(biomanager);
            } catch (RuntimeException e) {
                biomanager = null;
                setBManager(biomanager);
            }
        }
        inited = true;
        ProviderCheckServer.getInstance(activity.getApplicationContext(), this).startScreenBroadcastReceiver();
    }

    public UIThread getUIThread() {
        return UIThread.getUIThread();
    }

    /**
     * Because this public method also overrides Object.finalize, the garbage collector may call it
     * as well as explicit callers. Providers are finalized only when inited, but the UI thread is
     * stopped in every case.
     */
    @Override
    public void finalize() {
        if (inited) {
            for (Provider p : providers) {
                p.finalize();
            }
        }
        UIThread.stopUIThread();
        inited = false;
    }

    /**
     * Returns false when no biometric manager exists, for example when only initialize() without
     * an Activity was used.
     */
    @Override
    public boolean isSupportFp() {
        if (getBManager() == null) {
            return false;
        } else return getBManager().isHardwareDetected();
    }

    @Override
    public boolean hasEnrolls() {
        if (getBManager() == null) {
            return false;
        } else return getBManager().hasEnrolledFingerprints();
    }

    @Override
    public boolean isInited() {
        return inited;
    }

    /**
     * Rebuilds the device list from scratch. It initializes if needed, closes the previous devices
     * (which also clears containers and certs), then joins each provider's devices in provider
     * order. Example: providers with 2 and 1 devices give a list of 3, with the first provider's
     * devices at indices 0 and 1.
     */
    @Override
    public List<Device> listDevice() {
        if (!inited) {
            initialize();
        }
        closeAllDevice();
        devices = new ArrayList<Device>();
        for (Provider p : providers) {
            for (Device d : p.listDevices()) {
                devices.add(d);
            }
        }
        return devices;
    }

    @Override
    public List<Device> getDevices() {
        return devices;
    }

    @Override
    public List<Container> getContainers() {
        return containers;
    }

    @Override
    public List<Cert> getCerts() {
        return certs;
    }

    @Override
    public BiometricPromptManager getBManager() {
        return this.biomanager;
    }

    @Override
    public void setBManager(BiometricPromptManager biomanager) {
        this.biomanager = biomanager;
    }

    /**
     * Does nothing when devices is null. Otherwise it closes each device, and the three caches are
     * cleared together so the next listContainer or listCert starts again from listDevice.
     */
    @Override
    public void closeAllDevice() {
        if (devices != null) {
            for (Device device : devices) {
                device.close();
            }
            devices = null;
            certs = null;
            containers = null;
        }
    }

    /**
     * Each device is opened before its containers are read. An exception from open or
     * listContainer propagates and leaves containers partly filled.
     */
    @Override
    public List<Container> listContainer() throws DeviceException, CertException {
        if (devices == null) {
            listDevice();
        }
        containers = new ArrayList<Container>();
        for (Device device : devices) {
            device.open();
            for (Container container : device.listContainer()) {
                containers.add(container);
            }
        }
        return containers;
    }

    /**
     * Each container can give one sign cert and one encrypt cert. An exception from either getCert
     * is swallowed, so one unreadable cert does not stop the scan. A cert is kept only if
     * certFilter accepts it and it is not already in the list.
     */
    @Override
    public List<Cert> listCert() throws DeviceException, CertException {
        if (containers == null) {
            listContainer();
        }
        certs = new ArrayList<Cert>();
        for (Container container : containers) {
            Cert signCert = null;
            Cert encryptCert = null;
            try {
                signCert = container.getCert(true);
            } catch (Exception exception) {
            }
            try {
                encryptCert = container.getCert(false);
            } catch (Exception exception) {
            }
            if (signCert != null && certFilter.filter(signCert) && !isExistCert(signCert)) {
                certs.add(signCert);
            }
            if (encryptCert != null && certFilter.filter(encryptCert) && !isExistCert(encryptCert)) {
                certs.add(encryptCert);
            }
        }
        return certs;
    }

    /**
     * Compares by identity (==), so two distinct Cert objects with equal content are both kept.
     */
    protected boolean isExistCert(Cert cert) {
        for (Cert c : certs) {
            if (c == cert) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first cert query fills the whole chain: devices, then containers, then certs.
     */
    private void checkCertLoaded() throws DeviceException, CertException {
        if (certs == null) {
            listCert();
        }
    }

    @Override
    public int getCertCount() throws DeviceException, CertException {
        checkCertLoaded();
        return getCerts().size();
    }

    /**
     * An out-of-range index, negative or at least the count, raises NoCertExistException rather
     * than an IndexOutOfBoundsException.
     */
    @Override
    public Cert getCert(int index) throws DeviceException, NoCertExistException, CertException {
        checkCertLoaded();
        if (index < 0 || index >= certs.size()) {
            throw new NoCertExistException();
        }
        return getCerts().get(index);
    }

    @Override
    public int getSignCertCount() throws DeviceException, CertException {
        checkCertLoaded();
        int count = 0;
        for (Cert cert : getCerts()) {
            if (cert.isSignCert()) {
                count++;
            }
        }
        return count;
    }

    /**
     * index counts signing certs only. With certs [encrypt, sign, sign], getSignCert(1) skips the
     * encrypt cert, passes the first sign cert with count 0, and returns the third entry. If
     * nothing matches, NoCertExistException is thrown.
     */
    @Override
    public Cert getSignCert(int index) throws DeviceException, NoCertExistException, CertException {
        checkCertLoaded();
        int count = 0;
        for (Cert cert : getCerts()) {
            if (cert.isSignCert()) {
                if (count == index) {
                    return cert;
                } else {
                    count++;
                }
            }
        }
        throw new NoCertExistException();
    }

    @Override
    public int getEncryptCertCount() throws DeviceException, CertException {
        checkCertLoaded();
        int count = 0;
        for (Cert cert : getCerts()) {
            if (cert.isEncryptCert()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same counting as getSignCert, but over certs for which isEncryptCert is true.
     */
    @Override
    public Cert getEncryptCert(int index) throws DeviceException, NoCertExistException, CertException {
        checkCertLoaded();
        int count = 0;
        for (Cert cert : getCerts()) {
            if (cert.isEncryptCert()) {
                if (count == index) {
                    return cert;
                } else {
                    count++;
                }
            }
        }
        throw new NoCertExistException();
    }

    @Override
    public Cert getSelectCert() {
        return selectCert;
    }

    @Override
    public Device getSelectDevice() {
        return selectDevice;
    }

    /**
     * Unless reselect is true, a cached selection is returned. Zero certs clears the selection and
     * throws. A single cert is chosen without showing the chooser. Otherwise the chooser gets the
     * full list and its returned index picks the cert. The cert list itself is not rebuilt here.
     */
    @Override
    public Cert selectCert(boolean reselect, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, CertException {
        checkCertLoaded();
        if (!reselect) {
            if (selectCert != null) {
                return selectCert;
            }
        }
        int count = getCertCount();
        if (count == 0) {
            selectCert = null;
            throw new NoCertExistException();
        } else if (count == 1) {
            selectCert = getCert(0);
            return selectCert;
        } else {
            List<Cert> list = new ArrayList<Cert>();
            for (int i = 0; i < count; i++) {
                list.add(getCert(i));
            }
            certSelect.setContext(context);
            selectCert = list.get(certSelect.select(list));
            return selectCert;
        }
    }

    @Override
    public Cert selectCert(boolean checkNewCard) throws NoCertExistException, DeviceException, CancelException, CertException {
        return selectCert(checkNewCard, new DefaultCertSelect());
    }

    /**
     * Works like selectCert on signing certs only. The cached selection is reused only if it is
     * itself a sign cert, so a cached encrypt cert leads to a new choice.
     */
    @Override
    public Cert selectSignCert(boolean checkNewCard, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, CertException {
        checkCertLoaded();
        if (!checkNewCard) {
            if (selectCert != null && selectCert.isSignCert()) {
                return selectCert;
            }
        }
        int count = getSignCertCount();
        if (count == 0) {
            selectCert = null;
            throw new NoCertExistException();
        } else if (count == 1) {
            selectCert = getSignCert(0);
            return selectCert;
        } else {
            List<Cert> list = new ArrayList<Cert>();
            for (int i = 0; i < count; i++) {
                list.add(getSignCert(i));
            }
            certSelect.setContext(context);
            selectCert = list.get(certSelect.select(list));
            return selectCert;
        }
    }

    @Override
    public Cert selectSignCert(boolean checkNewCard) throws NoCertExistException, DeviceException, CancelException, CertException {
        return selectSignCert(checkNewCard, new DefaultCertSelect());
    }

    @Override
    public Provider selectProvider() throws NoSuchProviderException, CancelException {
        return selectProvider(new DefaultProviderSelect());
    }

    /**
     * Encryption counterpart of selectSignCert; a cached selection is reused only if isEncryptCert
     * is true for it.
     */
    @Override
    public Cert selectEncryptCert(boolean checkNewCard, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, CertException {
        checkCertLoaded();
        if (!checkNewCard) {
            if (selectCert != null && selectCert.isEncryptCert()) {
                return selectCert;
            }
        }
        int count = getEncryptCertCount();
        if (count == 0) {
            selectCert = null;
            throw new NoCertExistException();
        } else if (count == 1) {
            selectCert = getEncryptCert(0);
            return selectCert;
        } else {
            List<Cert> list = new ArrayList<Cert>();
            for (int i = 0; i < count; i++) {
                list.add(getEncryptCert(i));
            }
            certSelect.setContext(context);
            selectCert = list.get(certSelect.select(list));
            return selectCert;
        }
    }

    @Override
    public Cert selectEncryptCert(boolean checkNewCard) throws NoCertExistException, DeviceException, CancelException, CertException {
        return selectEncryptCert(checkNewCard, new DefaultCertSelect());
    }

    /**
     * Lists devices on the first call; after closeAllDevice it lists them again.
     */
    @Override
    public int getDeviceCount() {
        if (devices == null) {
            listDevice();
        }
        return devices.size();
    }

    @Override
    public Device getDevice(int index) throws NoDeviceExistException {
        if (devices == null) {
            listDevice();
        }
        if (index < 0 || index >= devices.size()) {
            throw new NoDeviceExistException();
        }
        return devices.get(index);
    }

    /**
     * checkNewCard only skips the cached selectDevice. The device list is re-enumerated only when
     * it is null, not on every reselect.
     */
    @Override
    public Device selectDevice(boolean checkNewCard, DeviceSelect deviceSelect) throws NoDeviceExistException, CancelException {
        if (devices == null) {
            listDevice();
        }
        if (!checkNewCard) {
            if (selectDevice != null) {
                return selectDevice;
            }
        }
        int count = getDeviceCount();
        if (count == 0) {
            selectDevice = null;
            throw new NoDeviceExistException();
        } else if (count == 1) {
            selectDevice = getDevice(0);
            return selectDevice;
        } else {
            List<Device> list = new ArrayList<Device>();
            for (int i = 0; i < count; i++) {
                list.add(getDevice(i));
            }
            deviceSelect.setContext(context);
            selectDevice = list.get(deviceSelect.select(list));
            return selectDevice;
        }
    }

    @Override
    public Device selectDevice(boolean checkNewCard) throws NoDeviceExistException, CancelException {
        return selectDevice(checkNewCard, new DefaultDeviceSelect());
    }

    /**
     * No cached provider is reused: every call chooses again. An empty provider list clears
     * provider and throws NoSuchProviderException.
     */
    @Override
    public Provider selectProvider(ProviderSelect providerSelect) throws CancelException, NoSuchProviderException {
        int count = getProviders().size();
        if (count == 0) {
            provider = null;
            throw new NoSuchProviderException();
        } else if (count == 1) {
            provider = getProviders().get(0);
            return provider;
        } else {
            List<Provider> list = new ArrayList<Provider>();
            for (int i = 0; i < count; i++) {
                list.add(getProviders().get(i));
            }
            providerSelect.setContext(context);
            provider = list.get(providerSelect.select(list));
            return provider;
        }
    }

    /**
     * Every ProviderFile is asked to create a device, and the last one's result is returned. With
     * no ProviderFile registered the result is null.
     */
    @Override
    public Device createFileDevice(String name, FileType type, FileDevicePosition position) throws DeviceException {
        Device dev = null;
        for (Provider p : providers) {
            if (p instanceof ProviderFile) {
                dev = ((ProviderFile) p).createFileDevice(name, type, position);
            }
        }
        return dev;
    }

    /**
     * Same pattern for ProviderSecureCore: the last matching provider's device is returned, or
     * null if none match.
     */
    @Override
    public Device createSecureCoreDevice(String name, String deviceID) throws DeviceException {
        Device device = null;
        for (Provider p : providers) {
            if (p instanceof ProviderSecureCore) {
                device =  ((ProviderSecureCore) p).createSecureCoreDevice(name, deviceID);
            }
        }
        return device;
    }

    /**
     * Same pattern for ProviderSanSec, passing the given sync manager on unchanged.
     */
    @Override
    public Device createSanSecDevice(String name, SanSecSynManager syn) {
        Device device = null;
        for (Provider p : providers) {
            if (p instanceof ProviderSanSec) {
                device = ((ProviderSanSec) p).createSanSecDevice(name, syn);
            }
        }
        return device;
    }

    /**
     * The device is passed to every registered ProviderFile for deletion.
     */
    @Override
    public void deleteFileDevice(Device dev) throws DeviceException {
        for (Provider p : providers) {
            if (p instanceof ProviderFile) {
                ((ProviderFile) p).deleteFileDevice(dev);
            }
        }
    }

    @Override
    public void setFileDevicePosition(String position) throws DeviceException {
        for (Provider p : providers) {
            if (p instanceof ProviderFile) {
                ((ProviderFile) p).setFileDevicePosition(position);
            }
        }
    }

    /**
     * The PKCS#12 bytes and password are passed unchanged to each ProviderFile; the last result is
     * returned.
     */
    @Override
    public Device createFileDeviceWithPKCS12(String name, FileType type, byte[] buf, String password, FileDevicePosition position) throws DeviceException {
        Device dev = null;
        for (Provider p : providers) {
            if (p instanceof ProviderFile) {
                dev = ((ProviderFile)p).createFileDeviceWithPKCS12(name, type, buf, password, position);
            }
        }
        return dev;
    }

    @Override
    public void setDeviceListener(DeviceListener listener) {
        this.listener = listener;
    }

    @Override
    public DeviceListener getDeviceListener() {
        return listener;
    }

    @Override
    public Version getVersion() {
        // A fixed 2.0 is reported no matter which providers are registered.
        return new Version(2, 0);
    }

    @Override
    public SanSecSynManager getManager() {
        return manager;
    }

    @Override
    public void setManager(SanSecSynManager manager) {
        // Only stored for getManager; it is separate from the manager reference that providers
        // receive in addProvider.
        this.manager = manager;
    }
}
