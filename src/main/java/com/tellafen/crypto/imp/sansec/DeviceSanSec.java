/*
 * Connects the Device interface to a remote SanSec service through a SanSecSynManager, and treats
 * the device as opened whenever that manager is non-null. open builds the manager from the
 * provider config's company ID and secret key. Login checks the PIN with the manager, marks the
 * session, gives the PIN to the manager and keeps a DES-encrypted copy under the first
 * certificate's given name. listContainer builds one SM2 container from the sign and encryption
 * certificates fetched for the current username. logout drops the manager, so a later login
 * reopens it. Key, data, random and symmetric-crypto methods return empty arrays or null, or do
 * nothing.
 */
package com.tellafen.crypto.imp.sansec;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.DN;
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
import com.tellafen.crypto.fingerprint.SPUtils;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.util.DES;
import com.tellafen.crypto.util.LogUtil;
import com.tellafen.crypto.util.Result;

import java.util.ArrayList;
import java.util.List;

import sansec.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;

public class DeviceSanSec extends DeviceBase {

    /**
     * Account name sent with CheckPin, getCert, getPubKey and ChangePin, and also the
     * SharedPreferences key for setCryptPwd and getCryptPwd.
     */
    private String username;
    /**
     * Last PIN accepted by a synchronous login or by setPassword. The no-argument login reuses it,
     * falls back to getDefaultLogin() while it is null, and logout sets it back to null.
     */
    private String password;
    //保存登陆状态
    private boolean isLogined = false;

    private SanSecSynManager manager;
    private Context mContext;
    /**
     * new String(serialNumber) in getDeviceInfo decodes all 128 bytes, zero bytes included.
     * Nothing in this class writes these buffers, so version[0] stays 0 unless set elsewhere.
     */
    private byte[] label = new byte[128];
    private byte[] serialNumber = new byte[128];
    private int[] version = new int[1];
    /**
     * Set false just before the fingerprint background login starts and true in its onPostExecute,
     * so other code can poll whether that login has finished. volatile makes the UI-thread write
     * visible to readers on other threads.
     */
    public static volatile boolean threadstatus;
    /**
     * When true, and the first container's isPubDev returns false, login runs the PIN check on a
     * background task. onPostExecute resets it, so only one login per enable takes that path.
     */
    private boolean isfpon = false;

    /**
     * A non-null manager passed here makes isOpened true at once, and open then does nothing.
     */
    public DeviceSanSec(Provider provider, Context mContext, String username, SanSecSynManager manager) {
        super(provider);
        this.mContext = mContext;
        this.manager = manager;
        this.username = username;
    }

    @Override
    public Device.DeviceInfo getDeviceInfo() throws DeviceException {
        try
        {
            checkDeviceOpened();
            Device.DeviceInfo info = new Device.DeviceInfo();
            info.setDeviceName(getProvider().getConfig().getDeviceName()); // 驱动名称
            info.setType("securecore-key"); // 设备类型
            info.setSubType(getProvider().getConfig().getName());
            info.setLabel(getCert(0).getSubjectItem(DN.ID_COMMON_NAME, 0));
            info.setManufacturerID("tellafen"); // 制造商ID
            info.setMinPinLen(4); // 最小pin值长度
            info.setMaxPinLen(32); // 最大pin值长度
            info.setSerialNumber(new String(serialNumber)); // 设备序列号
            info.setHardwareVersion(Integer.toString(version[0])); // 硬件版本
            info.setFirmwareVersion(Integer.toString(version[0])); // 固件版本
            info.setManufacturerID("securecore");
            return info;
        }
        catch (Exception e)
        {
            LogUtil.error("获取设备信息失败", e.getMessage());
            throw new DeviceException(e);
        }
    }

    /**
     * 获取登陆的username
     */

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public SanSecSynManager getManager() {
        return manager;
    }

    public void setManager(SanSecSynManager manager) {
        this.manager = manager;
    }

    @Override
    public void open() throws DeviceOpenException, ConnectionException {
        if (isOpened()) {
            return;
        }
        manager = new SanSecSynManager(mContext, true,
                ((ProviderConfigSanSec) getProvider().getConfig()).getCompanyID(),
                ((ProviderConfigSanSec) getProvider().getConfig()).getSecretKey());
    }

    @Override
    public boolean isOpened() {
        return manager != null;
    }

    @Override
    public void close() {
        logout();
        if (manager != null){
            manager = null;
        }
    }

    @Override
    public void login() throws LoginException, ConnectionException {

        if (password == null) {
            login(this.getDefaultLogin());
        } else {
            login(password);
        }

    }

    @Override
    public void login(final String password) throws LoginException, ConnectionException {
        try {
            if (password.equals("")) {
                SanSecSynManager.showToast(mContext, "密码不能为空");
                return ;
            }
            if (isLogined()) {
                return ;
            }
            if (!isOpened()) {
                try {
                    open();
                } catch (ConnectionException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DeviceOpenException(e);
                }
            }
            if (containers!= null) {
                if ( !  containers.get(0).isPubDev(mContext)) {
                    if (isFpOn()) { //判断指纹开启状态
                        threadstatus = false;
                        // The task runs CheckPin off the calling thread, and login returns before
                        // it finishes. The outcome therefore shows up later in isLogined, with
                        // threadstatus marking completion. On failure here the LoginException is
                        // only printed, and this path does not set the password field.
                        new AsyncTask<String, String, Void>(){
                            @Override
                            protected Void doInBackground(String... params) {
                                        Result ret = manager.CheckPin(username, password);
                                        // Success is the exact string "0x00000000" with a
                                        // lower-case x. getCert compares its other codes in the
                                        // "0X…" form.
                                        if (ret.getCode().equals("0x00000000")){
                                            isLogined = true;
                                            manager.setPin(password);
                                            try {
                                                // A failure to read the certificate or store the PIN
                                                // is printed only, and the session still counts as
                                                // logged in.
                                                storePwd(getCert(0).getSubjectItem(DN.ID_GIVEN_NAME, 0),password);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }else {
                                            LoginException e = new LoginException();
                                            e.setDetailMessage(ret.getMsg().toString());
                                            try {
                                                throw e;
                                            } catch (LoginException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                threadstatus = true;
                                setFpon(false);
                            }
                        }.execute();
                    } else {
                        // isLogined is set before storePwd. A storage failure then reaches the
                        // generic catch and is swallowed, so the session stays logged in without
                        // an exception.
                        Result ret = manager.CheckPin(username, password);
                        if (ret.getCode().equals("0x00000000")){
                            isLogined = true;
                            manager.setPin(password);
                            this.password = password;
                            storePwd(getCert(0).getSubjectItem(DN.ID_GIVEN_NAME, 0),password);
                        }else {
                            LoginException e = new LoginException();
                            e.setDetailMessage(ret.getMsg().toString());
                            throw e;
                        }
                    }
                } else {
                    Result ret = manager.CheckPin(username, password);
                    if (ret.getCode().equals("0x00000000")){
                        isLogined = true;
                        manager.setPin(password);
                        this.password = password;
                        storePwd(getCert(0).getSubjectItem(DN.ID_GIVEN_NAME, 0),password);
                    }else {
                        LoginException e = new LoginException();
                        e.setDetailMessage(ret.getMsg().toString());
                        throw e;
                    }
                }
            } else {
                Result ret = manager.CheckPin(username, password);
                if (ret.getCode().equals("0x00000000")){
                    isLogined = true;
                    manager.setPin(password);
                    this.password = password;
                    storePwd(getCert(0).getSubjectItem(DN.ID_GIVEN_NAME, 0),password);
                }else {
                    LoginException e = new LoginException();
                    e.setDetailMessage(ret.getMsg().toString());
                    throw e;
                }
            }
        } catch (ConnectionException e) {
            throw e;
        } catch (DeviceException e) {
            throw new LoginException(e);
        } catch (LoginException e) {
            throw new LoginException(e);
        } catch (Exception e) {
            try {
                throw e;
            } catch (Exception es) {
                es.printStackTrace();
            }
        }
    }

    @Override
    public void setCryptPwd(String pin) throws LoginException, ConnectionException {
        SPUtils.put(mContext, username, pin);
    }

    @Override
    public String getCryptPwd() {
        // Returns "123456" when nothing is stored for this username, which matches the initial PIN
        // that format registers.
        String pin = SPUtils.getString(mContext, username, "123456");
        return pin;
    }

    @Override
    public boolean isLogined() {
        return isLogined;
    }

    @Override
    public boolean isFpOn() {
        return isfpon;
    }

    @Override
    public void setFpon(boolean fpon) {
        isfpon = fpon;
    }

    @Override
    public void logout() {
        if (!isLogined()) {
            return;
        }
        try {
            if (manager != null){
                manager = null;
            }
            LogUtil.debug("cccccc", "logout success");
        } catch (Exception e) {
            LogUtil.error("eeeeee", "logout session failed");
        }
        isLogined = false;
        password = null;
    }

    @Override
    public void format(String info, String userName) throws FormatDeviceException, DeviceException {
        Result ret = manager.UserRegister(userName, "123456", info);
        if (ret.getCode().equals("0x00000000")) {
            return;
        }else {
            FormatDeviceException e = new FormatDeviceException();
            e.setDetailMessage(ret.getMsg().toString());
            throw e;
        }

    }

    @Override
    public void initPassword(String username, String password) throws SetPasswordException, DeviceException {

    }

    @Override
    public void setPassword(String oldPassword, String newPassword) throws SetPasswordException, DeviceException, ConnectionException {
        checkDeviceOpened();
        try {
            login(oldPassword);
            Result ret = this.getManager().ChangePin(this.getUsername(), oldPassword, newPassword);
            if (ret.getCode().equals("0x00000000")) {
                this.getManager().setPin(newPassword);
                this.password = newPassword;
                try {
                    storePwd(getCert(0).getSubjectItem(DN.ID_GIVEN_NAME, 0), newPassword);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            } else {
                SetPasswordException e = new SetPasswordException();
                e.setDetailMessage(ret.getMsg().toString());
                throw e;
            }

        } catch (DeviceException e) {
            throw new SetPasswordException(e);
        } catch (LoginException e) {
            throw new SetPasswordException(e);
        }
    }
    @Override
    public List<? extends Container> listContainer() throws ConnectionException, DeviceOpenException, CertException {
        checkDeviceOpened();
        List<Container> list = new ArrayList<Container>();
        if (manager == null) {
            return null;
        }
        ContainerSanSec container = new ContainerSanSec(this, "SM2", mContext);
        container.setKeyLen(true, 256);
        try {
            Cert cert = getCert(manager, true);
            if (cert != null) {
                container.setSignX509Cert(cert.getX509Certificate());
                container.setSM2SignPubKey(Base64.decode(cert.getPubKeyB64(), Base64.DEFAULT));
            }

            container.setKeyLen(false, 256);
            Cert cert1 = getCert(manager, false);
            if (cert1 != null) {
                container.setCryptX509Cert(cert1.getX509Certificate());
                container.setSM2CryptPubKey(Base64.decode(cert1.getPubKeyB64(), Base64.DEFAULT));
            }
            Result ret = manager.getPubKey(getUsername(), 256);
            if (ret.getCode().equals("0x00000000")) {
                container.setSignPubKey(ret.getMsg().toString());
            }
        } catch (ConnectionException e) {
            throw e;
        } catch (DeviceException e) {
            throw e;
        } catch (CertException e) {
            throw e;
        }
        list.add(container);
        return list;
    }

    @Override
    public SKey importKey(String name, String algorithm, byte[] keyValue) throws KeyException, DeviceException {
        return null;
    }

    @Override
    public void deleteKey(SKey target) throws KeyException, DeviceException {

    }

    @Override
    public void deleteData(String name) throws DataException, DeviceException, LoginException, ConnectionException {

    }

    @Override
    public String exportPwd(String alias) throws Exception {
        if (!readXml(alias).isEmpty()){
            return DES.decrypt(readXml(alias));
        }else {
            return "";
        }

    }

    @Override
    public void storePwd(String alias, String pwd) throws Exception {
        String encData = DES.encrypt(pwd);
        writeXml(alias, encData);
    }

    /**
     * readData and enumData return empty arrays regardless of name.
     */
    @Override
    public byte[] readData(String name) throws DataException, DeviceException, LoginException {
        return new byte[0];
    }

    @Override
    public String[] enumData() throws DataException, DeviceException {
        return new String[0];
    }

    @Override
    public void writeData(String name, byte[] value, boolean createIfNotExist) throws DataException, DeviceException, LoginException, ConnectionException {

    }

    /**
     * Maps result codes as follows. "0x00000000" parses the sign or encryption certificate from
     * the CertInfoDataBean. "0X05000000", "0X02000000" and "0X09000000" return null. "0X00500000"
     * throws ConnectionException, and any other code throws CertException. For example, code
     * "0X09000000" returns null, and listContainer then leaves that certificate slot unset.
     */
    public Cert getCert(SanSecSynManager connAPI, boolean isSign) throws ConnectionException, DeviceOpenException, CertException {
        String certText = null;
        Cert cert = null;
        try {
            checkDeviceOpened();
            Result ret = connAPI.getCert(getUsername());
            if (ret.getCode().equals("0x00000000")) {
                certText = isSign ? ((CertInfoDataBean) ret.getMsg()).info.signCert : ((CertInfoDataBean) ret.getMsg()).info.encCert;
                cert = Cert.Creator.create(this.mContext, certText);
            } else if (ret.getCode().equals("0X05000000") || ret.getCode().equals("0X02000000")) {
                return cert;
            } else if (ret.getCode().equals("0X00500000")) { //连接异常
                ConnectionException e = new ConnectionException();
                e.setDetailMessage(ret.getMsg().toString());
                throw e;
            } else if (ret.getCode().equals("0X09000000")) {
                return cert;
            } else { //其余的当成获取证书信息异常处理
                CertException e = new CertException();
                e.setDetailMessage(ret.getMsg().toString());
                throw e;
            }
        } catch (ConnectionException e) {
            throw e;
        } catch (DeviceOpenException e) {
            throw e;
        } catch (CertException e) {
            throw e;
        }
        return cert;
    }

    @Override
    public Container createContainer(String name) throws ContainerException, DeviceException, LoginException {
        checkDeviceOpened();
        login();
        return new ContainerSanSec(this, name, mContext);
    }

    @Override
    public void deleteContainer(Container target) throws ContainerException, DeviceException, LoginException {

    }

    @Override
    public byte[] getRandom(int size) throws DeviceException {
        return new byte[0];
    }

    @Override
    public int getKeystoreVersion() {
        return 0;
    }

    @Override
    public SKey generateKey(String name, String algorithm) throws KeyException, DeviceException {
        return null;
    }

    @Override
    public String[] supportSymCryptAlgs() {
        return new String[0];
    }

    @Override
    public SymCrypter createSymCrypter(String algorithm, boolean crypt, SKey key, byte[] iv) throws SymCryptException, DeviceException {
        return null;
    }

    @Override
    public SKey getKey(String name) throws KeyException, DeviceException {
        return null;
    }
}
