/*
 * Adapts the secure-core local device to the library's Device interface. open fetches the SDK
 * handle, login verifies a PIN and caches it, and listContainer and createContainer wrap the SDK's
 * containers as ContainerSecureCore objects that reuse that PIN. Symmetric crypto runs in software
 * through javax.crypto after a licence check, with keys drawn from the device's random generator
 * but never stored on it. Most operations require open first; container creation and deletion also
 * log in on demand.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.imp.LICENSE;
import com.tellafen.crypto.imp.SymCrypterBase;
import com.tellafen.crypto.util.DES;
import com.tellafen.crypto.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.cls.LocalDevice;
import iie.dcs.securecore.data.ResultCode;

/**
 * The secure-core device (the IIE securecore SDK's local device): SM2 containers whose private-key
 * calls take the user PIN, which login checks and keeps.
 */
public class DeviceSecureCore extends DeviceBase {

    /** The user PIN of the last successful login; the container calls pass it to the device. */
    String pin;

    private String label;
    private String deviceConfig;
    private ILocalDevice localDevice;
    /**
     * Set only by a successful login and cleared by logout, close or a failed login; the device is
     * never queried for it.
     */
    private boolean logined = false;
    /**
     * Held only in memory, so the flag is not sent to the device and does not outlive this object.
     */
    private boolean fpOn = false;

    public DeviceSecureCore(Provider provider, String label, String deviceConfig) {
        super(provider);
        this.label = label;
        this.deviceConfig = deviceConfig;
    }

    /** The SDK's device handle, null while the device is closed. */
    public ILocalDevice GetLocalDevice() {
        return localDevice;
    }

    @Override
    public Device.DeviceInfo getDeviceInfo() throws DeviceException {
        Device.DeviceInfo info = new Device.DeviceInfo();
        info.setLabel(label);
        info.setManufacturerID("IIE");
        info.setDeviceName(getProvider().getConfig().getDeviceName());
        info.setType("securecore-key");
        info.setSubType(deviceConfig);
        // The PIN length limits of 4 to 32 are fixed values, not read from the device.
        info.setMinPinLen(4);
        info.setMaxPinLen(32);
        // The serial number comes only from an open device, so before open or after close the info
        // has none.
        if (localDevice != null) {
            info.setSerialNumber(localDevice.getSerialNumber());
        }
        return info;
    }

    @Override
    public void open() throws DeviceOpenException, ConnectionException {
        // A second open keeps the existing handle instead of fetching a new one.
        if (localDevice == null) {
            localDevice = LocalDevice.getLocalDevice();
        }
    }

    @Override
    public boolean isOpened() {
        return localDevice != null;
    }

    @Override
    public void close() {
        // Logout runs first so the secure state is cleared while the handle still exists. Nulling
        // the handle first would skip SKF_ClearSecureState.
        logout();
        localDevice = null;
    }

    @Override
    public void login() throws LoginException, ConnectionException {
        // Without a cached PIN the default login value is tried; otherwise the cached PIN is
        // reused. For example, after logout a plain login() retries the last good PIN.
        if (pin == null) {
            login(getDefaultLogin());
        } else {
            login(pin);
        }
    }

    @Override
    public void login(String pin) throws LoginException, ConnectionException {
        try {
            // A closed device is reported as a LoginException wrapping the open error, so callers
            // handle only login failures here.
            checkDeviceOpened();
        } catch (DeviceOpenException e) {
            throw new LoginException(e);
        }
        // One-element array that the SDK fills with the remaining retry count.
        int[] retry = new int[1];
        ResultCode result = localDevice.SKF_VerifyPIN(pin, retry);
        if (result != ResultCode.SAR_OK) {
            logined = false;
            // A wrong PIN with tries left becomes PasswordWithRetryTimesException carrying the
            // count: 3 tries left gives an exception holding 3. A wrong PIN with 0 tries left, or
            // any other result code, becomes a plain LoginException with the code's text.
            if (result == ResultCode.SAR_PIN_INCORRECT && retry[0] > 0) {
                throw new PasswordWithRetryTimesException(retry[0]);
            }
            LoginException e = new LoginException();
            e.setDetailMessage(result.toString());
            throw e;
        }
        // The PIN is cached only after verification succeeds, so a failed attempt never replaces
        // the last good PIN.
        this.pin = pin;
        logined = true;
    }

    @Override
    public boolean isLogined() {
        return logined;
    }

    @Override
    public void logout() {
        if (localDevice != null) {
            // The device is touched only when a handle exists, so logout does nothing on a closed
            // device except clear the flag.
            localDevice.SKF_ClearSecureState();
        }
        logined = false;
    }

    @Override
    public String getCryptPwd() {
        return pin;
    }

    @Override
    public void setCryptPwd(String pwd) throws LoginException, ConnectionException {
    }

    @Override
    public boolean isFpOn() {
        return fpOn;
    }

    @Override
    public void setFpon(boolean on) {
        fpOn = on;
    }

    @Override
    public void storePwd(String key, String pwd) throws Exception {
        // The password is DES-encrypted before it is written under the key through writeXml.
        writeXml(key, DES.encrypt(pwd));
    }

    @Override
    public String exportPwd(String key) throws Exception {
        // An empty stored value returns an empty string without attempting decryption.
        if (readXml(key).isEmpty())
            return "";
        return DES.decrypt(readXml(key));
    }

    @Override
    public void setPassword(String oldPwd, String newPwd) throws SetPasswordException, DeviceException, ConnectionException {
        checkDeviceOpened();
        int[] retry = new int[1];
        // The retry count goes into the failure message; a wrong old PIN with 2 tries left adds ",
        // retry 2".
        ResultCode result = localDevice.SKF_ChangePIN(oldPwd, newPwd, retry);
        if (result != ResultCode.SAR_OK) {
            SetPasswordException e = new SetPasswordException();
            e.setDetailMessage(result.toString() + ", retry " + retry[0]);
            throw e;
        }
        // On success the new PIN replaces the cached one and the session is then logged out, so
        // the next login() verifies the new PIN.
        pin = newPwd;
        logout();
    }

    @Override
    public void initPassword(String adminPwd, String newPwd) throws SetPasswordException, DeviceException {
        checkDeviceOpened();
        int[] retry = new int[1];
        // Resets the user PIN with the admin PIN. The cached PIN and the login state are left
        // unchanged.
        ResultCode result = localDevice.SKF_UnblockPIN(adminPwd, newPwd, retry);
        if (result != ResultCode.SAR_OK) {
            SetPasswordException e = new SetPasswordException();
            e.setDetailMessage(result.toString() + ", retry " + retry[0]);
            throw e;
        }
    }

    @Override
    public void format(String devicePwd, String label) throws FormatDeviceException, DeviceException {
        // Formatting is not supported, so this always throws whatever the arguments.
        FormatDeviceException e = new FormatDeviceException();
        e.setDetailMessage("不支持格式化");
        throw e;
    }

    @Override
    public List<? extends Container> listContainer() throws DeviceException, ConnectionException {
        checkDeviceOpened();
        List<ContainerSecureCore> list = new ArrayList<ContainerSecureCore>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (String name : localDevice.SKF_EnumContainer()) {
                ILocalContainer c = localDevice.SKF_OpenContainer(name);
                // Containers of SDK type 2 are marked SM2; any other type gets an empty type
                // string.
                ContainerSecureCore container = new ContainerSecureCore(this,
                        c.getContainerType() == 2 ? Container.TYPE_SM2 : "", name, c);
                // The export with true goes to the signing certificate and the export with false
                // to the encryption certificate. A null result leaves that certificate unset on
                // the wrapper.
                byte[] signCert = c.SKF_ExportCertificate(true);
                if (signCert != null) {
                    container.setSignX509Cert((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signCert)));
                }
                byte[] cryptCert = c.SKF_ExportCertificate(false);
                if (cryptCert != null) {
                    container.setCryptX509Cert((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cryptCert)));
                }
                list.add(container);
            }
        } catch (Exception e) {
            LogUtil.error(label, "list container error", e);
            throw new DeviceException(e);
        }
        return list;
    }

    @Override
    public Container createContainer(String containerName) throws ContainerException, DeviceException, LoginException {
        checkDeviceOpened();
        // Logs in on demand with the cached or default PIN before changing the device's
        // containers.
        if (!isLogined()) {
            login();
        }
        try {
            // New containers are always typed SM2. An SDK failure is wrapped as ContainerException
            // and no creation is announced.
            ContainerSecureCore container = new ContainerSecureCore(this, Container.TYPE_SM2, containerName,
                    localDevice.SKF_CreateContainer(containerName));
            notifyContainerCreated(container);
            return container;
        } catch (Exception e) {
            throw new ContainerException(e);
        }
    }

    @Override
    public void deleteContainer(Container container) throws ContainerException, DeviceException, LoginException {
        checkDeviceOpened();
        if (!isLogined()) {
            login();
        }
        // The cast requires a container made by this device class, and the SDK gets the name held
        // by that wrapper.
        ResultCode result = localDevice.SKF_DeleteContainer(((ContainerSecureCore) container).getContainerName());
        if (result != ResultCode.SAR_OK) {
            ContainerException e = new ContainerException();
            e.setDetailMessage(result.toString());
            throw e;
        }
        notifyContainerDeleted(this);
    }

    @Override
    public String[] supportSymCryptAlgs() {
        return new String[] {
                "DES/ECB/NoPadding",
                "DES/CBC/NoPadding",
                "DES/CBC/PKCS5Padding",
                "DESede/ECB/NoPadding",
                "DESede/CBC/NoPadding",
                "DESede/CBC/PKCS5Padding",
                "AES/ECB/NoPadding",
                "AES/CBC/NoPadding",
                "AES/CBC/PKCS5Padding"
        };
    }

    @Override
    public SymCrypter createSymCrypter(String cryptAlg, boolean doEncrypt, SKey sKey, byte[] iv) throws SymCryptException, DeviceException {
        // A result of 0 from the licence check blocks crypter creation, with the licence message
        // as the error detail.
        LICENSE.CheckLicenseResult checkLicenseResult = LICENSE.getInstance().checkLicense();
        if (checkLicenseResult.getResult() == 0) {
            DeviceException deviceException = new DeviceException();
            deviceException.setDetailMessage(checkLicenseResult.getMessage());
            throw deviceException;
        }
        try {
            Cipher cipher = Cipher.getInstance(cryptAlg);
            // The key bytes are used as given, and an IV is passed only when
            // SymCrypterBase.isNeedIv says the algorithm needs one; AES/ECB/NoPadding, for
            // example, gets a null spec. Any JCE failure, such as a bad key length, becomes
            // SymCryptException.
            cipher.init(doEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(sKey.getKey(), cryptAlg),
                    SymCrypterBase.isNeedIv(cryptAlg) ? new IvParameterSpec(iv) : null);
            return new SymCrypterSecureCore(cipher, cryptAlg);
        } catch (Exception e) {
            throw new SymCryptException(e);
        }
    }

    /**
     * A fresh key of the algorithm's length from the device's random numbers; the device keeps no
     * secret keys.
     */
    @Override
    public SKey generateKey(String keyName, String cryptAlg) throws KeyException, DeviceException {
        checkDeviceOpened();
        int length;
        // The DESede test must come before DES because DESede also starts with DES.
        // DESede/CBC/PKCS5Padding gets 24 bytes, DES/ECB/NoPadding gets 8 and AES/CBC/NoPadding
        // gets 16.
        if (cryptAlg.startsWith("DESede")) {
            length = 24;
        } else if (cryptAlg.startsWith("DES")) {
            length = 8;
        } else if (cryptAlg.startsWith("AES")) {
            length = 16;
        } else {
            KeyException e = new KeyException();
            e.setDetailMessage("算法" + cryptAlg + "不支持");
            throw e;
        }
        return new SKey(keyName, localDevice.SKF_GenRandom(length));
    }

    @Override
    public SKey importKey(String keyName, String cryptAlg, byte[] keyValue) throws KeyException, DeviceException {
        // The bytes are wrapped as given: the algorithm is not checked and nothing is stored on
        // the device.
        return new SKey(keyName, keyValue);
    }

    @Override
    public SKey getKey(String keyName) throws KeyException, DeviceException {
        // Keys are never stored, so lookup here and deletion below always throw.
        KeyException e = new KeyException();
        e.setDetailMessage("设备不保存对称密钥");
        throw e;
    }

    @Override
    public void deleteKey(SKey sKey) throws KeyException, DeviceException {
        KeyException e = new KeyException();
        e.setDetailMessage("设备不保存对称密钥");
        throw e;
    }

    @Override
    public byte[] getRandom(int size) throws DeviceException {
        checkDeviceOpened();
        return localDevice.SKF_GenRandom(size);
    }

    @Override
    public int getKeystoreVersion() {
        return 0;
    }

    @Override
    public byte[] readData(String dataPath) throws DataException, DeviceException, LoginException {
        throw unsupportedData();
    }

    @Override
    public void writeData(String dataPath, byte[] data, boolean dataType) throws DataException, DeviceException, LoginException, ConnectionException {
        throw unsupportedData();
    }

    @Override
    public void deleteData(String dataPath) throws DataException, DeviceException, LoginException, ConnectionException {
        throw unsupportedData();
    }

    @Override
    public String[] enumData() throws DataException, DeviceException {
        throw unsupportedData();
    }

    /**
     * Builds the exception that every data-file method throws; it does not throw it itself.
     */
    private DataException unsupportedData() {
        DataException e = new DataException();
        e.setDetailMessage("设备不支持数据文件");
        return e;
    }
}
