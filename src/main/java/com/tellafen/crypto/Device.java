/*
 * Declares what the SDK needs from a crypto device: opening and closing it, logging in, managing
 * passwords and formatting, and reaching its containers, certificates, symmetric keys, random
 * bytes and stored data items. All methods are abstract. CertCheckAndSign reaches a Device through
 * Cert.getContainer().getDevice() and logs in on it before signing. DeviceInfo is a plain holder
 * of the type getDeviceInfo returns.
 */
package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;

import java.util.List;

/**
 * A crypto device (file key store, token, SIM key or cloud shield) of one Provider: it holds
 * containers with their key pairs and certificates, secret keys and data items.
 */
public interface Device {

    /**
     * The Provider that owns this device; getName gives the device's own name.
     */
    public Provider getProvider();

    public String getName();

    public DeviceInfo getDeviceInfo() throws DeviceException;

    /**
     * open declares DeviceOpenException and ConnectionException; close and reset declare no
     * checked exceptions.
     */
    public void open() throws DeviceOpenException, ConnectionException;

    public void close();

    public boolean isOpened();

    public void reset();

    /**
     * There are four login overloads: no argument, a password, a Login object or a Context. Only
     * the no-argument form declares DeviceException, CertException and NoCertExistException; the
     * other three declare LoginException and ConnectionException.
     */
    public void login() throws LoginException, DeviceException, CertException, NoCertExistException;

    /**
     * CertCheckAndSign calls this form with its fixed PIN before it creates a signer.
     */
    public void login(String pwd) throws LoginException, ConnectionException;

    public void login(Login login) throws LoginException, ConnectionException;

    public void login(Context context) throws LoginException, ConnectionException;

    /**
     * logout and isLogined go with the login overloads; getDefaultLogin returns a Login, the type
     * that login(Login) accepts.
     */
    public void logout();

    public boolean isLogined();

    public Login getDefaultLogin();

    /**
     * A getter and setter for a crypt password string; only setCryptPwd declares checked
     * exceptions, LoginException and ConnectionException.
     */
    public String getCryptPwd();

    public void setCryptPwd(String pwd) throws LoginException, ConnectionException;

    /**
     * isFpOn returns a boolean and setFpon takes one; neither declares checked exceptions.
     */
    public boolean isFpOn();

    public void setFpon(boolean on);

    /**
     * The biometric setting is read and written for a given Context and may fail with login,
     * device or certificate exceptions.
     */
    public boolean isBiometricSettingEnable(Context context) throws LoginException, DeviceException, NoCertExistException, CertException;

    public void setBiometricSettingEnable(Context context, boolean enable) throws LoginException, DeviceException, NoCertExistException, CertException;

    /**
     * storePwd takes a key and a password, and exportPwd takes a key and returns a String; both
     * declare plain Exception, so any caller must catch or rethrow Exception.
     */
    public void storePwd(String key, String pwd) throws Exception;

    public String exportPwd(String key) throws Exception;

    /**
     * setPassword and initPassword both take the old password, then the new one; only setPassword
     * declares ConnectionException.
     */
    public void setPassword(String oldPwd, String newPwd) throws SetPasswordException, DeviceException, ConnectionException;

    public void initPassword(String oldPwd, String newPwd) throws SetPasswordException, DeviceException;

    public void format(String devicePwd, String label) throws FormatDeviceException, DeviceException;

    /**
     * The wildcard type lets a device return its own Container subtype; callers can read the list
     * but can add nothing to it except null.
     */
    public List<? extends Container> listContainer() throws DeviceException, ConnectionException, CertException;

    /**
     * Creating and deleting a container declare the same five exceptions, LoginException among
     * them.
     */
    public Container createContainer(String containerName) throws ContainerException, DeviceException, LoginException, NoCertExistException, CertException;

    public void deleteContainer(Container container) throws ContainerException, DeviceException, LoginException, NoCertExistException, CertException;

    /**
     * listCert returns all certificates at once; the count-and-index pairs below reach
     * certificates by position, in three groups: all, signing and encryption.
     */
    public List<Cert> listCert() throws DeviceException, CertException, NoCertExistException;

    /**
     * Each count method pairs with the index getter after it, and all six may throw
     * NoCertExistException.
     */
    public int getCertCount() throws DeviceException, ConnectionException, CertException, NoCertExistException;

    public Cert getCert(int index) throws DeviceException, NoCertExistException, ConnectionException, CertException;

    public int getSignCertCount() throws DeviceException, ConnectionException, CertException, NoCertExistException;

    public Cert getSignCert(int index) throws DeviceException, NoCertExistException, ConnectionException, CertException;

    public int getEncryptCertCount() throws DeviceException, ConnectionException, CertException, NoCertExistException;

    public Cert getEncryptCert(int index) throws DeviceException, NoCertExistException, ConnectionException, CertException;

    /**
     * getSelectCert declares no exceptions, unlike the select methods, which may also throw
     * CancelException.
     */
    public Cert getSelectCert();

    /**
     * There are three select families, for any, signing and encryption certificates; each takes
     * isReselect and has an overload that adds a CertSelect.
     */
    public Cert selectCert(boolean isReselect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException;

    public Cert selectCert(boolean isReselect, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException;

    public Cert selectSignCert(boolean isReselect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException;

    public Cert selectSignCert(boolean isReselect, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException;

    public Cert selectEncryptCert(boolean isReselect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException;

    public Cert selectEncryptCert(boolean isReselect, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException;

    /**
     * Algorithm names are plain Strings, both here and in every cryptAlg parameter below.
     */
    public String[] supportSymCryptAlgs();

    public boolean isSupportSymCryptAlg(String alg);

    public SymCrypter createSymCrypter(String cryptAlg, boolean doEncrypt, SKey sKey) throws SymCryptException, DeviceException;

    public SymCrypter createSymCrypter(String cryptAlg, boolean doEncrypt, SKey sKey, byte[] iv) throws SymCryptException, DeviceException;

    /**
     * generateKey takes a name and an algorithm, importKey also takes the key bytes, and getKey
     * takes only the name; each returns an SKey, which holds a name and key bytes.
     */
    public SKey generateKey(String keyName, String cryptAlg) throws KeyException, DeviceException;

    public SKey importKey(String keyName, String cryptAlg, byte[] keyValue) throws KeyException, DeviceException;

    public SKey getKey(String keyName) throws KeyException, DeviceException;

    public void deleteKey(SKey sKey) throws KeyException, DeviceException;

    /**
     * getRandom takes a byte count; getKeystoreVersion returns an int and declares no exceptions.
     */
    public byte[] getRandom(int size) throws DeviceException;

    public int getKeystoreVersion();

    /**
     * Data items are addressed by a String path; writeData and deleteData declare
     * ConnectionException and certificate exceptions that readData and enumData do not.
     */
    public byte[] readData(String dataPath) throws DataException, DeviceException, LoginException;

    public void writeData(String dataPath, byte[] data, boolean dataType) throws DataException, DeviceException, LoginException, ConnectionException, NoCertExistException, CertException;

    public void deleteData(String dataPath) throws DataException, DeviceException, LoginException, ConnectionException, NoCertExistException, CertException;

    public String[] enumData() throws DataException, DeviceException;

    /**
     * What a device reports about itself: labels, versions, PIN length limits and memory.
     */
    public static class DeviceInfo {
        /**
         * DeviceInfo declares no constructor, so its strings start as null and its longs as 0
         * until the setters fill them.
         */
        private String label;
        private String manufacturerID;
        private String deviceName;
        private String type;
        private String subType;
        private String serialNumber;
        private String hardwareVersion;
        private String firmwareVersion;
        /**
         * PIN length bounds as reported; nothing here checks that minPinLen is at most maxPinLen.
         */
        private long minPinLen;
        private long maxPinLen;
        /**
         * Free and total memory, each split into private and public; the setters accept any long,
         * negative values included.
         */
        private long freePrivateMemory;
        private long freePublicMemory;
        private long totalPrivateMemory;
        private long totalPublicMemory;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getManufacturerID() {
            return manufacturerID;
        }

        public void setManufacturerID(String manufacturerID) {
            this.manufacturerID = manufacturerID;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSubType() {
            return subType;
        }

        public void setSubType(String subType) {
            this.subType = subType;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getHardwareVersion() {
            return hardwareVersion;
        }

        public void setHardwareVersion(String hardwareVersion) {
            this.hardwareVersion = hardwareVersion;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public long getMinPinLen() {
            return minPinLen;
        }

        public void setMinPinLen(long minPinLen) {
            this.minPinLen = minPinLen;
        }

        public long getMaxPinLen() {
            return maxPinLen;
        }

        public void setMaxPinLen(long maxPinLen) {
            this.maxPinLen = maxPinLen;
        }

        public long getFreePrivateMemory() {
            return freePrivateMemory;
        }

        public void setFreePrivateMemory(long freePrivateMemory) {
            this.freePrivateMemory = freePrivateMemory;
        }

        public long getFreePublicMemory() {
            return freePublicMemory;
        }

        public void setFreePublicMemory(long freePublicMemory) {
            this.freePublicMemory = freePublicMemory;
        }

        public long getTotalPrivateMemory() {
            return totalPrivateMemory;
        }

        public void setTotalPrivateMemory(long totalPrivateMemory) {
            this.totalPrivateMemory = totalPrivateMemory;
        }

        public long getTotalPublicMemory() {
            return totalPublicMemory;
        }

        public void setTotalPublicMemory(long totalPublicMemory) {
            this.totalPublicMemory = totalPublicMemory;
        }
    }
}
