/*
 * Presents a keystore file (BKS or PKCS12) as a crypto device, with a companion KeyStoreEx store
 * beside it that keeps data items, PKCS12 symmetric keys and a DES-encrypted JSON config holding
 * the admin password, last user PIN, formatted flag and retry counter. The constructor derives the
 * label and companion path from the file path and seeds that config when the device is not yet
 * formatted. open loads the keystore into the shared keyStore field, and login verifies a PIN and
 * keeps the retry counter up to date. The intended order is construct, open, login, then key, data
 * and container calls; close logs out and drops the keystore. Containers are not stored as such
 * but rebuilt from certificates each time they are listed.
 */
package com.tellafen.crypto.imp.file;

import android.content.Context;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.ProviderManager;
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
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.imp.LICENSE;
import com.tellafen.crypto.imp.SymCrypterBase;
import com.tellafen.crypto.util.DES;
import com.tellafen.crypto.util.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.jce.provider.JCEECPublicKey;

public class DeviceFile extends DeviceBase {
    /**
     * Provider name for the first load attempt in open and for the PKCS12 load in login; the
     * static block below registers this provider at class load so the lookup by name can succeed.
     */
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    /**
     * PIN of the current session, set only by a successful login or a password change and cleared
     * by logout; setPassword uses it to unlock each private key entry before re-protecting it.
     */
    private String password;
    /**
     * For BKS files, the first four bytes of the file read as a big-endian int by DataInputStream
     * in open; it stays 0 for PKCS12, whose open path never reads it.
     */
    private int version;

    private FileTypeConfig fileType;
    /**
     * Null means "not opened": isOpened tests it, open fills it, and close or a failed load resets
     * it.
     */
    private KeyStore keyStore;
    /**
     * Companion store whose path is the keystore path without its suffix; it is independent of
     * keyStore and can be used before open.
     */
    private KeyStoreEx keyStoreEx;
    private String path;
    private String label;
    private boolean isLogined = false;
    private SecureRandom random = new SecureRandom();
    private String cryptopwd;
    /**
     * Only stored and returned by setFpon and isFpOn; nothing else in this class reads it.
     */
    private boolean isfpon = false;
    static {
        // 动态加载BC
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The path must end with the configured suffix, since that many characters are cut off the
     * file name. For example "/d/x/mydev.bks" with suffix ".bks" gives label "mydev" and companion
     * path "/d/x/mydev". Config failures are printed and swallowed, so construction never fails
     * because of them.
     */
    public DeviceFile(Provider provider, String path, FileTypeConfig fileType, boolean isFormat) {
        super(provider);
        this.path = path;
        this.fileType = fileType;
        this.label = path.substring(path.lastIndexOf(File.separator) + 1);
        this.label = label.substring(0, label.length() - this.fileType.getFileSuffix().length());
        String _path = path.substring(0, path.lastIndexOf(File.separator) + 1) + this.label;
        keyStoreEx = new KeyStoreEx(_path);
        try {
            // Both branches seed the config with the same default admin password, PIN and 6
            // retries, and only when it is not already marked formatted; they differ only in the
            // formatted flag written, false when isFormat is true and true otherwise.
            if (isFormat) {
                if (!checkDeviceFormat()) {
                    writeSoConfig("123456", "123456", false, 6);
                }
            } else {
                if (!checkDeviceFormat()) {
                    writeSoConfig("123456", "123456", true, 6);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole config record, so callers that change one field first read the current
     * config and pass the other fields back. A null soPassword or userPin leaves that key out of
     * the JSON, which initPassword later detects through has("userpin").
     */
    public void writeSoConfig(String soPassword, String userPin, boolean isFormated, int retryTimes) throws IOException, Exception{
        JSONObject obj = new JSONObject();
        if (soPassword != null) {
            obj.put("soPassword", soPassword);
        }
        if (userPin != null) {
            obj.put("userpin", userPin);
        }
        obj.put("isFormated", isFormated);
        obj.put("retryTimes", retryTimes);
        // The JSON text is DES-encrypted as a string before storing, and the false flag asks
        // KeyStoreEx not to add its own encryption; readSoConfig reverses this with DES.decrypt.
        keyStoreEx.writeData("soConfig", false, DES.encrypt(obj.toString()).getBytes());
    }

    /**
     * Throws when the config item is missing, unreadable or not valid JSON after decryption; most
     * callers catch this and fall back to defaults.
     */
    public JSONObject readSoConfig() throws JSONException, Exception {
        String soConfig = new String(keyStoreEx.readData("soConfig", true));
        JSONObject soConfigJO = new JSONObject(DES.decrypt(soConfig));
        return soConfigJO;
    }

    /**
     * Returns true only when the enumeration lists the entry "soConfig.0.dat" and that config's
     * isFormated is true. An empty store, a missing key or any exception while reading gives
     * false, which makes the constructor write a fresh default config.
     */
    public boolean checkDeviceFormat() {
        try {
            String[] dataNameList = keyStoreEx.enumData(false);
            if (dataNameList.length == 0) {
                return false;
            }
            boolean isFormated = false;
            for (int i = 0; i < dataNameList.length; i++) {
                if (dataNameList[i].equals("soConfig.0.dat")) {
                    JSONObject soConfigJO = readSoConfig();
                    if (soConfigJO.has("isFormated")) {
                        isFormated = soConfigJO.getBoolean("isFormated");
                    } else {
                        isFormated = false;
                    }
                    if (isFormated) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    KeyStore getKeyStore() {
        return keyStore;
    }

    String getPath() {
        return path;
    }

    public KeyStoreEx getKeyStoreEx() {
        return keyStoreEx;
    }

    @Override
    public Device.DeviceInfo getDeviceInfo() {
        Device.DeviceInfo deviceInfo = new Device.DeviceInfo();
        deviceInfo.setLabel(label);
        deviceInfo.setManufacturerID("examplevendor");
        deviceInfo.setMinPinLen(4);
        deviceInfo.setMaxPinLen(32);
        deviceInfo.setDeviceName(getProvider().getConfig().getDeviceName());
        deviceInfo.setType("file");
        // The subtype is set only for the two supported file types and stays unset otherwise;
        // format reads it back to recreate the device with the same type.
        if (fileType.getType() == FileType.BKS) {
            deviceInfo.setSubType("BKS");
        } else if (fileType.getType() == FileType.PKCS12) {
            deviceInfo.setSubType("PKCS12");
        }

        return deviceInfo;
    }

    @Override
    public boolean isOpened() {
        return keyStore != null;
    }


    /**
     * The returned string is the JCA keystore type; for any other file type the empty name would
     * make KeyStore.getInstance fail in open.
     */
    private String getKeyStoreTypeName() {
        if (fileType.getType() == FileType.BKS) {
            return "bks";
        }

        if (fileType.getType() == FileType.PKCS12) {
            return "PKCS12";
        }

        return "";
    }

    /**
     * Log tag of the form "<device name>:<label>", used for every log line of this device.
     */
    private String getKeyStoreTag() {
        return getName() + ":"
                + label;
    }

    @Override
    public int getKeystoreVersion(){
        return  version;
    }

    @Override
    public void open() throws DeviceOpenException {
        InputStream inputStream = null;
        try {
            try {
                inputStream = new FileInputStream(new File(path));

                if (fileType.getType() == FileType.PKCS12) {
                    login();
                } else {
                    keyStore = KeyStore.getInstance(getKeyStoreTypeName(), BC);
                    DataInputStream input = new DataInputStream(inputStream);
                    version = input.readInt();

                    inputStream.close();
                    input.close();
                    InputStream is = new FileInputStream(new File(path));
                    // BKS files are loaded with a fixed store password; the user PIN protects only
                    // the private key entries, which login checks one by one.
                    keyStore.load(is, "123456".toCharArray());
                    LogUtil.debug(getKeyStoreTag(), "open keystore success: " + path);
                }
            } catch (Exception e) {
                try {
                    LogUtil.error(getKeyStoreTag()
                            , "open keystore failed: " + path
                            , e);

                    // retry with the alternative provider
                    inputStream = new FileInputStream(new File(path));
                    if (fileType.getType() == FileType.PKCS12) {
                        login();
                    } else {
                        keyStore = KeyStore.getInstance(getKeyStoreTypeName(), "BC3");
                        DataInputStream input = new DataInputStream(inputStream);
                        version = input.readInt();

                        inputStream.close();
                        input.close();
                        InputStream is = new FileInputStream(new File(path));
                        keyStore.load(is, "123456".toCharArray());
                        LogUtil.debug(getKeyStoreTag(), "open keystore success: " + path);
                    }
                } catch (Exception ex) {
                    keyStore = null;
                    throw new DeviceOpenException();
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.error(getKeyStoreTag()
                            , "close keystore stream failed： " + path
                            , e);
                }
            }
        }
    }

    @Override
    public void close() {
        if (isLogined()) {
            logout();
        }

        keyStore = null;

        LogUtil.debug(getKeyStoreTag(), "close keystore success");
    }

    /**
     * Linear search by exact string equality of subject DN; returns null when no container has
     * that subject.
     */
    private ContainerFile getContainer(List<ContainerFile> containerList, String localSubject) {
        for (ContainerFile container : containerList) {
            if (container.getContainerSubjectName().equals(localSubject)) {
                return container;
            }
        }

        return null;
    }

    /**
     * Groups certificates by subject DN: bit 0 (digitalSignature) of the X.509 key usage fills the
     * sign slot, bit 3 (dataEncipherment) fills the crypt slot. A certificate with both bits goes
     * only to the sign slot. Certificates without a key usage extension are skipped. For example,
     * two entries with subject "CN=A", one signing and one encrypting, end up in one container
     * with both aliases.
     */
    private void putCert(List<ContainerFile> containerList, X509Certificate cert, String certAlias) {
        if (cert == null) {
            return;
        }

        boolean[] keyUsage = cert.getKeyUsage();
        if (keyUsage == null) {
            return;
        }
        String keyType = "RSA";
        // The key type is taken from the public key class: a BouncyCastle EC public key is
        // labelled SM2, anything else RSA.
        if ((cert.getPublicKey()) instanceof JCEECPublicKey) {
            keyType = "SM2";
        }
        ContainerFile container = getContainer(containerList, cert.getSubjectDN().toString());
        int keyUsage_DIGITALSIGNATURE = 0;
        int keyUsage_DATAENCIPHERMENT = 3;
        // A new container joins the list only if one of the two bits is set; otherwise it is
        // discarded.
        if (container == null) {
            container = new ContainerFile(this, keyType);
            LogUtil.debug(getKeyStoreTag(), "build a container");
            if (keyUsage[keyUsage_DIGITALSIGNATURE]) {
                container.setSignAlias(certAlias);
                container.setSignCert(cert);
                containerList.add(container);
                LogUtil.debug(getKeyStoreTag(), "add a sign cert to container " + cert.getSubjectDN().toString());
            } else if (keyUsage[keyUsage_DATAENCIPHERMENT]) {
                container.setCryptAlias(certAlias);
                container.setCryptCert(cert);
                containerList.add(container);
                LogUtil.debug(getKeyStoreTag(), "add a crypt cert to container " + cert.getSubjectDN().toString());
            }
        } else {
            if (keyUsage[keyUsage_DIGITALSIGNATURE]) {
                container.setSignAlias(certAlias);
                container.setSignCert(cert);
                LogUtil.debug(getKeyStoreTag(), "add a sign cert to container " + cert.getSubjectDN().toString());
            } else if (keyUsage[keyUsage_DATAENCIPHERMENT]) {
                container.setCryptAlias(certAlias);
                container.setCryptCert(cert);
                LogUtil.debug(getKeyStoreTag(), "add a crypt cert to container " + cert.getSubjectDN().toString());
            }
        }
    }

    @Override
    public void login(String pin) throws LoginException {
        if (isLogined()) {
            return;
        }
        int retryTime = 6;
        try {
            JSONObject config = new JSONObject();
            config = readSoConfig();
            retryTime = config.getInt("retryTimes");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(retryTime == 0){
            LoginException loginException = new LoginException();
            loginException.setDetailMessage("设备已锁定！");
            throw loginException;
        }
        // PKCS12 checks the PIN by loading the file with it as the store password; a wrong PIN
        // leaves keyStore null and throws PasswordException without touching the retry counter.
        if (fileType.getType() == FileType.PKCS12) {
            InputStream in = null;
            try {
                in = new FileInputStream(new File(path));
                keyStore = KeyStore.getInstance(getKeyStoreTypeName(), BC);
                keyStore.load(in, pin.toCharArray());
                LogUtil.debug(getKeyStoreTag(), "open keystore success: " + path);
            } catch (Exception e) {
                LogUtil.error(getKeyStoreTag()
                        , "open keystore failed: " + path
                        , e);

                keyStore = null;
                throw new PasswordException();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LogUtil.error(getKeyStoreTag()
                                , "close keystore stream failed： " + path
                                , e);
                    }
                }
            }
        } else {
            // BKS needs the keystore loaded first, and any open failure is reported as a login
            // failure.
            if (!isOpened()) {
                try {
                    open();
                } catch (Exception e) {
                    throw new LoginException(e);
                }
            }

            try {
                // Each private key entry that has a certificate is read with the PIN; a wrong PIN
                // makes getEntry throw, which lands in the catch below. When the keystore has no
                // aliases at all, only the default PIN is accepted.
                Enumeration<String> enumeration = keyStore.aliases();
                if (enumeration.hasMoreElements()) {
                    while (enumeration.hasMoreElements()) {
                        String alias = enumeration.nextElement();
                        if (!keyStore.isKeyEntry(alias)) {
                            continue;
                        }
                        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                        if (cert != null) {
                            keyStore.getEntry(alias, new KeyStore.PasswordProtection(pin.toCharArray()));
                        }
                    }
                } else {
                    if (!pin.equals("123456")) {
                        LogUtil.error(getKeyStoreTag()
                                , "login failed");
                        // Thrown inside the try, so the catch below also handles it, and a wrong
                        // PIN on an empty keystore also uses up a retry.
                        throw  new PasswordException();
                    }
                }

            } catch (Exception e) {
                LogUtil.error(getKeyStoreTag(), "login failed ", e);
                // Decrements and saves the stored counter: with retryTimes 6 a wrong PIN writes 5
                // and reports 5 left, and with retryTimes 1 it writes 0 and reports the device
                // locked, so the next call is refused by the check above. If the config cannot be
                // read, retryLeft stays 6 and nothing is saved.
                int retryLeft = 6;
                try {
                    JSONObject soConfigJO = new JSONObject();
                    soConfigJO = readSoConfig();
                    retryLeft = soConfigJO.getInt("retryTimes") - 1;
                    writeSoConfig(soConfigJO.getString("soPassword"), soConfigJO.has("userpin")?soConfigJO.getString("userpin"):null, soConfigJO.getBoolean("isFormated"), retryLeft);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (retryLeft > 0) {
                    throw new PasswordWithRetryTimesException(retryLeft);
                }
                LoginException loginException = new LoginException();
                loginException.setDetailMessage("设备已锁定!");
                throw loginException;

            }
        }
        // On success the PIN becomes the session password, and the config is rewritten with it as
        // userpin and the counter reset to 6. initPassword later needs that stored userpin to
        // unlock the BKS entries.
        this.password = pin;
        isLogined = true;
        JSONObject config = new JSONObject();
        try {
            config = readSoConfig();
            writeSoConfig(config.getString("soPassword"), this.password, config.getBoolean("isFormated"), 6);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.debug(getKeyStoreTag(), "login success");
    }

    @Override
    public String getCryptPwd() {
        return password;
    }

    @Override
    public void setCryptPwd(String pwd) throws LoginException, ConnectionException {

    }

    @Override
    public void setPassword(String oldPin, String newPin) throws
            SetPasswordException, DeviceException {
        {
            if (isLogined()) {
                logout();
            }
            try {
                login(oldPin);

            }
            catch (PasswordWithRetryTimesException e) {
                SetPasswordException exception = new SetPasswordException(e);
                exception.setDetailMessage(e.getMessageAndDetail());
                throw exception;
            } catch (PasswordException e){
                SetPasswordException exception = new SetPasswordException(e);
                exception.setDetailMessage("旧密码不正确");
                throw exception;
            } catch (LoginException e) {
                SetPasswordException exception = new SetPasswordException();
                exception.setDetailMessage(e.getDetailMessage());
                throw exception;
            }
        }

        // The length check runs after the successful login, so a rejected new PIN leaves the
        // device logged in with oldPin.
        Device.DeviceInfo deviceInfo = this.getDeviceInfo();
        if (newPin.length() < deviceInfo.getMinPinLen()
                || newPin.length() > deviceInfo.getMaxPinLen()) {
            LogUtil.error(getKeyStoreTag(), "set password failed: " + "密码长度不合法");

            SetPasswordException exception = new SetPasswordException();
            exception.setDetailMessage("密码长度不合法");
            throw exception;
        }

        // For PKCS12 the new PIN becomes the file's store password; the session is logged out
        // whether the store succeeds or fails.
        if (fileType.getType() == FileType.PKCS12) {
            try {
                keyStore.store(new FileOutputStream(new File(path)), newPin.toCharArray());
                this.password = newPin;
                LogUtil.debug(getKeyStoreTag(), "set password success");
                logout();
            } catch (Exception e) {
                LogUtil.error(getKeyStoreTag(), "set password failed", e);
                logout();
                throw new SetPasswordException(e);
            }
            return;
        }

        // For BKS each private key entry is read with the current session PIN and stored again
        // under newPin. The whole keystore is then written back with the fixed store password, the
        // config's userpin is updated and its counter reset, and the session is logged out. Any
        // failure also logs out and is reported as a wrong old password.
        try {
            Enumeration<String> enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = enumeration.nextElement();
                // 验证密码
                if (!keyStore.isKeyEntry(alias)) {
                    continue;
                }
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert != null) {
                    KeyStore.PrivateKeyEntry pk = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(
                            password.toCharArray()));
                    keyStore.setEntry(alias, pk, new KeyStore.PasswordProtection(newPin.toCharArray()));
                }
            }
            keyStore.store(new FileOutputStream(new File(path)), "123456".toCharArray());
            this.password = newPin;
            JSONObject config = new JSONObject();
            try {
                config = readSoConfig();
                writeSoConfig(config.getString("soPassword"), this.password, config.getBoolean("isFormated"), 6);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.debug(getKeyStoreTag(), "set password success");
            logout();
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "set password failed", e);

            logout();
            SetPasswordException exception = new SetPasswordException(e);
            exception.setDetailMessage("旧密码不正确");
            throw exception;
        }
    }

    @Override
    public void initPassword(String adminPassword, String userPassword) throws SetPasswordException
            , DeviceException {
        try {
            JSONObject config = new JSONObject();
            config = readSoConfig();
            if (!adminPassword.equals(config.getString("soPassword"))) {
                SetPasswordException exception = new SetPasswordException();
                exception.setDetailMessage("管理员密码不正确");
                throw exception;
            }
            if(!config.has("userpin")){
                SetPasswordException exception = new SetPasswordException();
                exception.setDetailMessage("格式化异常，密码验证异常");
                throw exception;
            }
            // Same store-and-logout handling as in setPassword for PKCS12, with userPassword as
            // the new store password.
            if (fileType.getType() == FileType.PKCS12) {
                try {
                    keyStore.store(new FileOutputStream(new File(path)), userPassword.toCharArray());
                    this.password = userPassword;
                    LogUtil.debug(getKeyStoreTag(), "set password success");
                    logout();
                } catch (Exception e) {
                    LogUtil.error(getKeyStoreTag(), "set password failed", e);
                    logout();
                    throw new SetPasswordException(e);
                }
                return;
            }

            // Re-protects every private key entry from the stored userpin to userPassword, saves
            // the file with the fixed store password, then records userPassword in the config with
            // the counter reset to 6.
            try {
                Enumeration<String> enumeration = keyStore.aliases();
                while (enumeration.hasMoreElements()) {
                    String alias = enumeration.nextElement();
                    // 验证密码
                    if (!keyStore.isKeyEntry(alias)) {
                        continue;
                    }
                    X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                    if (cert != null) {
                        KeyStore.PrivateKeyEntry pk = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(
                                config.getString("userpin").toCharArray()));
                        keyStore.setEntry(alias, pk, new KeyStore.PasswordProtection(userPassword.toCharArray()));
                    }
                }
                keyStore.store(new FileOutputStream(new File(path)), "123456".toCharArray());
                this.password = userPassword;
                JSONObject configObj = new JSONObject();
                try {
                    configObj = readSoConfig();
                    writeSoConfig(configObj.getString("soPassword"), this.password, configObj.getBoolean("isFormated"), 6);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.debug(getKeyStoreTag(), "set password success");
                logout();
            } catch (Exception e) {
                LogUtil.error(getKeyStoreTag(), "set password failed", e);

                logout();
                SetPasswordException exception = new SetPasswordException(e);
                exception.setDetailMessage("旧密码不正确");
                throw exception;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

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
    public void setFpon(boolean flag) {
        isfpon = flag;
    }

    @Override
    public void logout() {
        isLogined = false;
        password = null;
        LogUtil.debug(getKeyStoreTag(), "logout device");
    }

    String getPassword() {
        return password;
    }

    @Override
    public List<? extends Container> listContainer() throws DeviceException {
        checkDeviceOpened();

        List<ContainerFile> containerList = new ArrayList<>();
        try {
            Enumeration<String> enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = (String) enumeration.nextElement();
                if (!keyStore.isKeyEntry(alias)) {
                    continue;
                }

                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert != null) {
                    putCert(containerList, cert, alias);
                }
            }
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "list container error", e);
        }

        LogUtil.debug(getKeyStoreTag(), "list container count: " + containerList.size());

        return containerList;
    }

    @Override
    public String exportPwd(String pwd) throws Exception {
        if (readXml(pwd).isEmpty())
            return "";
        return DES.decrypt(readXml(pwd));
    }

    @Override
    public void storePwd(String pwd, String cryptPwd) throws Exception {
        writeXml(pwd, DES.encrypt(cryptPwd));
    }

    @Override
    public String[] supportSymCryptAlgs() {
        String[] algs = {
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
        return algs;
    }

    @Override
    public SymCrypter createSymCrypter(String trans, boolean isEncry, SKey skey, byte[] iv)
            throws SymCryptException, DeviceException {
        LICENSE.CheckLicenseResult checkLicenseResult = LICENSE.getInstance().checkLicense();
        if (checkLicenseResult.getResult() == 0) {
            DeviceException deviceException = new DeviceException();
            deviceException.setDetailMessage(checkLicenseResult.getMessage());
            throw deviceException;
        }
        try {
            AlgorithmParameterSpec parameterSpec = null;
            Cipher cipher = Cipher.getInstance(trans);

            if (SymCrypterBase.isNeedIv(trans)) {
                parameterSpec = new IvParameterSpec(iv);
            }
            if (isEncry) {
                // The full transformation string, such as "AES/CBC/PKCS5Padding", is given as the
                // key algorithm name of the SecretKeySpec.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(skey.getKey(), trans), parameterSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(skey.getKey(), trans), parameterSpec);
            }

            return new SymCrypterFile(cipher, trans);
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "create symCrypter failed", e);

            throw new SymCryptException(e);
        }
    }


    /**
     * DESede must be tested before DES because "DESede" also starts with "DES". For example
     * "DESede/CBC/NoPadding" gives 24 bytes, "DES/ECB/NoPadding" 8 and "AES/CBC/PKCS5Padding" 16
     * (AES-128). Any other prefix throws, which generateKey wraps in a KeyException.
     */
    private int getKeyLength(String alg) throws NoSuchAlgorithmException {
        int keyLen = 0;

        if (alg.startsWith("DESede")) {
            keyLen = 24;
        } else if (alg.startsWith("DES")) {
            keyLen = 8;
        } else if (alg.startsWith("AES")) {
            keyLen = 16;
        } else {
            throw new NoSuchAlgorithmException("算法" + alg + "不支持");
        }

        return keyLen;
    }

    @Override
    public SKey generateKey(String keyName, String alg) throws DeviceException, KeyException {
        checkDeviceOpened();

        try {
            byte[] key = new byte[getKeyLength(alg)];
            random.nextBytes(key);

            if (fileType.getType() == FileType.PKCS12) {
                keyStoreEx.writeKey(keyName, key);
            } else {
                SecretKeySpec keySpec = new SecretKeySpec(key, alg);
                KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry(keySpec);
                keyStore.setEntry(keyName, keyEntry, new KeyStore.PasswordProtection("123456".toCharArray()));

                keyStore.store(new FileOutputStream(new File(path)), "123456".toCharArray());
            }

            LogUtil.debug(getKeyStoreTag(), "skey create success(" + keyName + ")");

            return new SKey(keyName, key);
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "skey create failed:" + keyName, e);

            throw new KeyException(e);
        }
    }

    @Override
    public SKey importKey(String keyName, String alg, byte[] key) throws DeviceException, KeyException {
        checkDeviceOpened();

        try {
            if (fileType.getType() == FileType.PKCS12) {
                keyStoreEx.writeKey(keyName, key);
            } else {
                SecretKeySpec keySpec = new SecretKeySpec(key, alg);
                KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry(keySpec);
                keyStore.setEntry(keyName, keyEntry, new KeyStore.PasswordProtection("123456".toCharArray()));

                keyStore.store(new FileOutputStream(new File(path)), "123456".toCharArray());
            }

            LogUtil.debug(getKeyStoreTag(), "skey create success(" + keyName + ")");

            return new SKey(keyName, key);
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "skey create failed:" + keyName, e);

            throw new KeyException(e);
        }
    }

    @Override
    public SKey getKey(String keyName) throws DeviceException, KeyException {
        checkDeviceOpened();

        try {
            if (fileType.getType() == FileType.PKCS12) {
                return new SKey(keyName, keyStoreEx.readKey(keyName));
            } else {
                KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyName, new KeyStore.PasswordProtection("123456".toCharArray()));
                if (entry == null) {
                    KeyException exception = new KeyException();
                    exception.setDetailMessage("密钥不存在");
                    throw exception;
                }
                return new SKey(keyName, entry.getSecretKey().getEncoded());
            }
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "get skey failed", e);

            throw new KeyException(e);
        }
    }

    @Override
    public void deleteKey(SKey skey) throws DeviceException, KeyException {
        checkDeviceOpened();
        try {
            if (fileType.getType() == FileType.PKCS12) {
                keyStoreEx.deleteKey(skey.getName());
            } else {
                keyStore.deleteEntry(skey.getName());

                keyStore.store(new FileOutputStream(new File(path)), "123456".toCharArray());
            }

            LogUtil.debug(getKeyStoreTag(), "delete skey success:" + skey.getName());
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "delete skey failed:" + skey.getName(), e);

            throw new KeyException(e);
        }
    }


    @Override
    public byte[] getRandom(int size) throws DeviceException {
        checkDeviceOpened();

        byte[] data = new byte[size];
        random.nextBytes(data);

        LogUtil.debug(getKeyStoreTag(), "generate random success,length:" + size);

        return data;
    }

    @Override
    public byte[] readData(String key) throws DataException, DeviceException, LoginException {
        checkDeviceOpened();
        try {
            byte[] data = keyStoreEx.readData(key, isLogined());
            LogUtil.debug(getKeyStoreTag(), "read data " + key);

            return data;
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "read data failed " + key);

            throw new DataException(e);
        }
    }

    @Override
    public void writeData(String key, byte[] data, boolean isCrypt) throws DataException, DeviceException, LoginException, NoCertExistException, CertException {
        checkDeviceOpened();
        login();

        try {
            keyStoreEx.writeData(key, isCrypt, data);
            notifyDataChanged(this, key, DeviceListener.DataChangeType.Update);
            LogUtil.debug(getKeyStoreTag(), "write data " + key);
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "write data failed " + key);

            throw new DataException(e);
        }
    }

    @Override
    public void deleteData(String key) throws DataException, DeviceException, LoginException, NoCertExistException, CertException {
        checkDeviceOpened();
        login();

        try {
            keyStoreEx.deleteData(key);
            notifyDataChanged(this, key, DeviceListener.DataChangeType.Delete);
            LogUtil.debug(getKeyStoreTag(), "delete data " + key);
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "delete data failed " + key);

            throw new DataException(e);
        }
    }

    @Override
    public String[] enumData() throws DataException, DeviceException {
        checkDeviceOpened();

        try {
            // The comma-joined list, which keeps a trailing comma, is built only when debug level
            // 1 is enabled, so ordinary calls skip the string building.
            String[] datas = keyStoreEx.enumData(isLogined());

            if (LogUtil.checkLevel(1)) {
                String text = "";
                for (String s : datas) {
                    text += (s + ",");
                }

                LogUtil.debug(getKeyStoreTag(), "enum data: " + text);
            }

            return datas;
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "enum data failed");

            throw new DataException(e);
        }
    }

    @Override
    public void format(String soPin, String userPin) throws FormatDeviceException, DeviceException {
        try {
            boolean isFormated = false;
            isFormated = checkDeviceFormat();
            JSONObject config = null;
            if(isFormated == false){
                ProviderFile providerFile = (ProviderFile) getProvider();
                // The subtype is captured before the files are deleted, since it decides whether
                // the new device is PKCS12 or BKS.
                String subtype = getDeviceInfo().getSubType();
                File file = new File(path);
                file.delete();
                keyStoreEx.deleteKeyStoreEx();
                Context context = providerFile.getContext();

                ProviderManager.FileDevicePosition position = ProviderManager.FileDevicePosition.SDCard;
                // The device counts as internal memory when its path contains the app's package
                // name, and as SD card otherwise; the SDCard value set on the line above is always
                // overwritten here.
                position = path.contains(context.getPackageName())? ProviderManager.FileDevicePosition.Memory: ProviderManager.FileDevicePosition.SDCard;

                DeviceFile deviceFile = providerFile.createFileDevice(userPin, subtype.equals("PKCS12")? FileType.PKCS12 :
                        FileType.BKS, position);
                deviceFile.writeSoConfig(soPin, null, true,6);
                return;
            }

            config = readSoConfig();
            if (soPin.equals(config.getString("soPassword"))) {
                ProviderFile providerFile = (ProviderFile) getProvider();
                String subtype = getDeviceInfo().getSubType();
                File file = new File(path);
                file.delete();
                keyStoreEx.deleteKeyStoreEx();
                Context context = providerFile.getContext();

                ProviderManager.FileDevicePosition position = ProviderManager.FileDevicePosition.SDCard;
                position = path.contains(context.getPackageName())? ProviderManager.FileDevicePosition.Memory: ProviderManager.FileDevicePosition.SDCard;

                DeviceFile deviceFile = providerFile.createFileDevice(userPin, subtype.equals("PKCS12")? FileType.PKCS12 :
                        FileType.BKS, position);
                deviceFile.writeSoConfig(soPin, null,true, 6);
            } else {
                FormatDeviceException e = new FormatDeviceException();
                e.setDetailMessage("管理员密码错误");
                throw e;
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new FormatDeviceException(e);
        }
    }

    @Override
    public Container createContainer(String name) throws ContainerException, DeviceException, LoginException, NoCertExistException, CertException {
        checkDeviceOpened();
        if (isLogined == false) {
            login();
        }

        Container container = new ContainerFile(this, name);
        notifyContainerCreated(container);
        return container;
    }

    @Override
    public void deleteContainer(Container container) throws ContainerException,
            DeviceException, LoginException, NoCertExistException, CertException {
        ContainerFile c = (ContainerFile) container;

        checkDeviceOpened();
        login();

        try {
            if (c.getSignAlias() != null) {
                keyStore.deleteEntry(c.getSignAlias());
            }

            if (c.getCryptAlias() != null) {
                keyStore.deleteEntry(c.getCryptAlias());
            }
            keyStore.store(new FileOutputStream(new File(path)),
                    (fileType.getType() == FileType.PKCS12 ? password : "123456").toCharArray());
        } catch (Exception e) {
            LogUtil.error(getKeyStoreTag(), "delete container failed");

            throw new ContainerException(e);
        }
        notifyContainerDeleted(this);
    }
}
