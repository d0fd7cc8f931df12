/*
 * Provides the UltraSec device on top of DeviceBase, built from its Provider. No method here keeps
 * state: void operations return with no effect, isOpened, isFpOn and isLogined report false,
 * object lookups return null, array queries return zero-length arrays and getKeystoreVersion
 * returns 0. Because open and login change nothing, callers that check isOpened or isLogined after
 * calling them still see false.
 */
package com.tellafen.crypto.imp.ultrasec;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.DeviceBase;

import java.util.List;

/**
 * UltraSec device implementation.
 *
 */
public class DeviceUltraSec extends DeviceBase {
    public DeviceUltraSec(Provider provider) {
        // The provider is passed only to the DeviceBase constructor; this class declares no
        // fields.
        super(provider);
    }

    /**
     * Returns without formatting; adminPin and devName are not read.
     */
    @Override
    public void format(String adminPin, String devName)
            throws FormatDeviceException, DeviceException {
    }

    @Override
    public Device.DeviceInfo getDeviceInfo() throws DeviceException {
        // Returns null, so callers reading device info must null-check before use.
        return null;
    }

    @Override
    public void open() throws DeviceOpenException, ConnectionException {
    }

    @Override
    public boolean isOpened() {
        // Stays false even after open, since open changes nothing.
        return false;
    }

    @Override
    public String getCryptPwd() {
        // Returns null; setCryptPwd does not store the pin, so this never reflects it.
        return null;
    }

    @Override
    public void setCryptPwd(String pin) throws LoginException, ConnectionException {
    }

    @Override
    public void close() {
    }

    @Override
    public void setPassword(String oldPin, String newPin)
            throws SetPasswordException, DeviceException, ConnectionException {
    }

    @Override
    public void setFpon(boolean check) {
    }

    @Override
    public boolean isFpOn() {
        // Stays false after setFpon(true), because setFpon stores nothing.
        return false;
    }

    @Override
    public boolean isLogined() {
        // Stays false after login, so code gating on isLogined will treat the device as logged
        // out.
        return false;
    }

    @Override
    public void login(String pin) throws LoginException, ConnectionException {
    }

    @Override
    public void logout() {
    }

    @Override
    public Container createContainer(String type)
            throws ContainerException, DeviceException, LoginException {
        // Returns null for any type, and listContainer also returns null, so no container object
        // can be obtained from this device.
        return null;
    }

    @Override
    public void deleteContainer(Container container)
            throws ContainerException, DeviceException, LoginException {
    }

    @Override
    public SymCrypter createSymCrypter(String skeyAlg, boolean isEncrypt, SKey key, byte[] iv)
            throws SymCryptException, DeviceException {
        return null;
    }

    @Override
    public byte[] getRandom(int length) throws DeviceException {
        // Returns an empty array whatever length is requested, so a caller expecting length bytes
        // gets none.
        return new byte[0];
    }

    @Override
    public List<? extends Container> listContainer() throws DeviceException, ConnectionException, CertException {
        return null;
    }

    @Override
    public SKey generateKey(String skeyAlg, String skeyLabel)
            throws KeyException, DeviceException {
        return null;
    }

    @Override
    public SKey getKey(String skeyLabel) throws KeyException, DeviceException {
        return null;
    }

    @Override
    public void deleteKey(SKey skey) throws KeyException, DeviceException {
    }

    @Override
    public void initPassword(String pin, String newPin)
            throws SetPasswordException, DeviceException {
    }

    @Override
    public int getKeystoreVersion() {
        // Reports keystore version 0.
        return 0;
    }

    @Override
    public void writeData(String type, byte[] data, boolean protect)
            throws DataException, DeviceException, LoginException, ConnectionException {
    }

    @Override
    public void deleteData(String type)
            throws DataException, DeviceException, LoginException, ConnectionException {
    }

    @Override
    public String[] enumData() throws DataException, DeviceException {
        // Lists nothing, consistent with writeData keeping nothing; readData likewise returns an
        // empty array for any type.
        return new String[0];
    }

    @Override
    public byte[] readData(String type)
            throws DataException, DeviceException, LoginException {
        return new byte[0];
    }

    @Override
    public SKey importKey(String skeyAlg, String skeyLabel, byte[] skeyData)
            throws KeyException, DeviceException {
        return null;
    }

    @Override
    public String[] supportSymCryptAlgs() {
        // No symmetric algorithm is reported, and createSymCrypter returns null for any algorithm.
        return new String[0];
    }

    @Override
    public void storePwd(String key, String data) throws Exception {
    }

    @Override
    public String exportPwd(String key) throws Exception {
        // Returns null for every key, since storePwd keeps nothing.
        return null;
    }
}
