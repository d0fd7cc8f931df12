/*
 * Declares the facade an app uses to set up crypto providers, list devices and certificates, and
 * choose the provider, device and certificate that later signing or decryption will use. Setup
 * goes through the setters and the addProvider methods, followed by initialize. The listing and
 * selection methods are meant to run after that, with selectProvider ahead of the device and
 * certificate choices. The nested Factory keeps one process-wide instance and swaps in a new
 * Context on each request. A shared CertFilter is exposed as a constant.
 */
package com.tellafen.crypto;

import android.app.Activity;
import android.content.Context;

import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigListener;
import com.tellafen.crypto.config.VersionChecker;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;
import com.tellafen.crypto.filter.CertFilter;
import com.tellafen.crypto.fingerprint.BiometricPromptManager;
import com.tellafen.crypto.imp.sansec.SanSecSynManager;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.util.List;

public interface ProviderManager {

    /**
     * Storage location passed to createFileDevice and createFileDeviceWithPKCS12 when a
     * file-backed device is created.
     */
    enum FileDevicePosition {
        SDCard,
        Memory,
    }



    /**
     * Factory.getInstance calls this on every request, so the instance holds the Context from the
     * most recent getInstance call.
     */
    void setContext(Context context);
    void setDefaultLogin(Login login);
    void setDefaultProgress(Progress progress);
    void setLicense(String license) throws CryptoConfigException;
    void setManager(SanSecSynManager manager);
    void setBManager(BiometricPromptManager manager);
    void setDeviceListener(DeviceListener deviceListener);
    void setEnableProgress(boolean enable);
    void setProviders(List<Provider> providers);
    void setFileDevicePosition(String path) throws DeviceException;

    Login getDefaultLogin();
    Progress getDefaultProgress();
    SanSecSynManager getManager();
    BiometricPromptManager getBManager();
    DeviceListener getDeviceListener();
    boolean isSupportFp();
    boolean isEnableProgress();
    Version getVersion();
    List<Provider> getProviders();

    void initialize();
    void initialize(Activity activity);
    boolean isInited();
    /**
     * Providers can come from a local jar directory or from an assistor. The assistor form can
     * also take a config listener and version checker, which can raise VersionCheckException or
     * PendingException. They can also come from a CryptoConfig, or be added directly as Provider
     * objects.
     */
    void addProvidersFromLocal(Context context, String jarDirectory) throws CryptoException, CryptoConfigException, IOException;
    void addProvidersFromAssistor(Context context) throws CryptoConfigException;
    void addProvidersFromAssistor(Context context, CryptoConfigListener listener, VersionChecker checker) throws CryptoConfigException, VersionCheckException, PendingException;
    void addProvidersFromConfig(CryptoConfig cryptoConfig);
    void addProvider(Provider provider);
    void addProviders(List<Provider> providers);

    boolean hasEnrolls();


    /*
        The followed methods should call after calling method initialize().
     */
    List<Device> listDevice();

    void bindDevice(List<String> oldDeviceIds, List<String> newDeviceIds);

    int getDeviceCount();
    /**
     * A missing device is signalled by NoDeviceExistException rather than by a null return.
     */
    Device getDevice(int index) throws NoDeviceExistException;
    List<Device> getDevices();
    Device getSelectDevice();

    List<Cert> listCert() throws DeviceException, ConnectionException, CertException;

    int getCertCount() throws DeviceException, CertException;
    /**
     * Certificates are exposed three ways: all of them, signing ones only and encryption ones
     * only. Each has a count and an indexed getter, and a missing index is signalled by
     * NoCertExistException.
     */
    Cert getCert(int index) throws DeviceException, NoCertExistException, CertException;
    List<Cert> getCerts();

    int getSignCertCount() throws DeviceException, CertException;
    Cert getSignCert(int index) throws DeviceException, NoCertExistException, CertException;

    int getEncryptCertCount() throws DeviceException, CertException;
    Cert getEncryptCert(int index) throws DeviceException, NoCertExistException, CertException;

    Cert getSelectCert();


    /**
     * The PKCS12 variant takes the encoded key store bytes and their password to fill the new
     * device.
     */
    Device createFileDevice(String deviceLabel, FileType fileType, FileDevicePosition position) throws DeviceException;
    Device createFileDeviceWithPKCS12(String deviceLabel, FileType fileType, byte[] pkcs12, String password, FileDevicePosition position) throws DeviceException;
    void deleteFileDevice(Device device) throws DeviceException;

    Device createSanSecDevice(String deviceLabel, SanSecSynManager manager) throws DeviceException;
    Device createSecureCoreDevice(String deviceLabel, String deviceConfig) throws DeviceException;


    /**
     * Select provider for certificate service, should call following methods after this method called
     * 1. selectDevice
     * 2. selectCert
     * 3. selectEncryptCert
     * @throws NoSuchProviderException Provider don't exist.
     */
    Provider selectProvider() throws NoSuchProviderException, CancelException;
    /**
     * Per the ProviderSelect contract, the selector returns an index into the provider list and
     * throws CancelException when selection is cancelled; that exception propagates out of here.
     */
    Provider selectProvider(ProviderSelect providerSelect) throws NoSuchProviderException, CancelException;

    /**
     * Get provider's default device
     */
    Device selectDevice(boolean isMainDevice) throws NoDeviceExistException, CancelException;

    /**
     * Select a device using the given selector.
     */
    Device selectDevice(boolean isMainDevice, DeviceSelect deviceSelect) throws NoDeviceExistException, CancelException;

    /**
     * Prepare certificate for signing.
     * When cert is selected, it is not need to call selectDevice again
     */
    Cert selectSignCert(boolean isMainDevice) throws NoCertExistException, DeviceException, CancelException, CertException;
    /**
     * Each select method has a default overload and one taking a CertSelect that chooses among the
     * candidate certificates.
     */
    Cert selectSignCert(boolean isMainDevice, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, CertException;

    /**
     * Prepare certificate for decryption.
     * When cert is selected ,it is not neet to call selectDevice again
     * We already have device because the cert is decryption cert
     */
    Cert selectEncryptCert(boolean isMainDevice) throws NoCertExistException, DeviceException, CancelException, CertException;
    Cert selectEncryptCert(boolean isMainDevice, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, CertException;


    /**
     *  The following methods are used for signature and encryption, and can be called without previous invocation of method selectProvider.
     */
    Cert selectCert(boolean isMainDevice) throws NoCertExistException, DeviceException, CancelException, CertException;
    Cert selectCert(boolean isMainDevice, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, CertException;

    List<Container> listContainer() throws DeviceException, CertException;
    List<Container> getContainers();

    /**
     * This name and signature match Object.finalize. Implementations therefore override it, must
     * keep it public without throws Throwable, and the runtime may also invoke it during garbage
     * collection.
     */
    void finalize();

    void reset();
    void clearProviders();
    void closeAllDevice();

    /**
     * Create the only instance of ProviderManager.
     */
    class Factory {
        /**
         * Lazily created instance shared by every caller of getInstance; it stays null until the
         * first creation.
         */
        private static ProviderManager manager;

        /**
         * The only way to get the instance of ProviderManager
         * @return the only instance of ProviderManager
         */
        public static ProviderManager getInstance(Context context) throws CryptoException {
            // The first call builds the instance; later calls reuse it and only replace its
            // Context.
            if (manager == null) {
                try {
                    manager = ObjectFactory.getInstance(context).createProviderManager();
                    // The static field is assigned before setContext. If setContext throws, the
                    // instance stays cached even though this call reports failure.
                    manager.setContext(context);
                    return manager;
                } catch (Exception e) {
                    // Any failure, checked or runtime, is rethrown as CryptoException carrying
                    // only the original message text.
                    throw new CryptoException("创建ProviderManager失败: " + e.getMessage());
                }
            } else {
                manager.setContext(context);
                return manager;
            }
        }
    }

    /**
     * Interface fields are implicitly public static final, so every implementation and caller
     * shares this one CertFilter from CertFilter.getInstance.
     */
    public static final CertFilter certFilter = CertFilter.getInstance();

}
