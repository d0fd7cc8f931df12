/*
 * Holds the device logic shared by concrete device types. It caches the containers and
 * certificates read from the device, counts and picks certificates by role, routes logins through
 * a default Login or a fingerprint prompt, and forwards events to the manager's DeviceListener.
 * Certificate access runs listContainer, then listCert, which fills the certs cache that every
 * count, index and select method reads through checkCertLoaded. The containers, certs and
 * selectCert fields are shared state that reset clears together. Hardware work such as opening,
 * logging in, key handling and data storage is left to the abstract methods.
 */
package com.tellafen.crypto.imp;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Xml;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.CertSelect;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceListener;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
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
import com.tellafen.crypto.fingerprint.BiometricPromptManager;
import com.tellafen.crypto.fingerprint.SPUtils;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.ui.DefaultCertSelect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public abstract class DeviceBase implements Device{

    /**
     * Filled by listCert on first use from listContainer and kept until reset, so later listCert
     * calls reuse the same containers.
     */
    protected List<? extends Container> containers;

    /**
     * Certificate cache built by listCert; null means not loaded yet, which checkCertLoaded uses
     * as its trigger.
     */
    protected List<Cert> certs;

    /**
     * Last certificate chosen by any of the three select methods; the slot is shared, so a sign
     * selection can replace an encrypt selection and the reverse.
     */
    private Cert selectCert=null;

    private Provider provider;


    public DeviceBase(Provider provider) {
        this.provider = provider;
    }


    @Override
    public Provider getProvider() {
        return provider;
    }

    /**
     * Clears the caches and selection before logout and close, so the next certificate call
     * re-reads containers from the device.
     */
    public void reset(){
        containers=null;
        certs=null;
        selectCert=null;
        logout();
        close();
    }

    @Override
    public String getName() {
        String name;
        // Prefers the label reported by the device; if reading device info throws DeviceException,
        // the configured device name is used instead.
        try {
            name = getDeviceInfo().getLabel();
        } catch (DeviceException e) {
            e.printStackTrace();
            name= getProvider().getConfig().getDeviceName();
        }

        return name;

    }

    /**
     * Inspects only the first certificate, because the loop breaks after one pass; whether its
     * subject item matches the fixed value or not, login(pwd) runs exactly once. certs must
     * already be loaded, as this method does not call checkCertLoaded.
     */
    public void cspLogin(String pwd) throws LoginException, ConnectionException {

        // only the first certificate is checked
        for (Cert cert : certs) {
            if (cert.getSubjectItem(DN.ID_DS_JSJDM2,0).equals("16770000")){
                login(pwd);
                return;
            }
            break;
        }
        login(pwd);
    }


    protected void notifyContainerCreated(Container c) {
        // Listener calls here and in the other notify and trans methods are optional: with no
        // DeviceListener registered on the manager the notification is dropped.
        DeviceListener deviceListener = provider.getManager().getDeviceListener();
        if (deviceListener != null) {
            deviceListener.onContainerCreated(c);
        }
    }


    protected void notifyContainerDeleted(Device device) {
        DeviceListener deviceListener = provider.getManager().getDeviceListener();
        if (deviceListener != null) {
            deviceListener.onContainerDeleted(device);
        }
    }

    protected void notifyDataChanged(Device device, String path, DeviceListener.DataChangeType changeType) {
        DeviceListener deviceListener = provider.getManager().getDeviceListener();
        if (deviceListener != null) {
            deviceListener.onDeviceDataChanged(device, path, changeType);
        }
    }

    public Login getDefaultLogin(){
        return getProvider().getManager().getDefaultLogin();
    }

    @Override
    public SymCrypter createSymCrypter(String cryptAlg, boolean doEncrypt, SKey sKey) throws SymCryptException, DeviceException {

        // A license result of 0 stops creation with a DeviceException carrying the license
        // message; otherwise the four-argument overload builds the crypter.
        LICENSE.CheckLicenseResult res = LICENSE.getInstance().checkLicense();
        if (res.getResult() == 0) {
            DeviceException e = new DeviceException();
            e.setDetailMessage(res.getMessage());
            throw e;
        }

        // The IV is a new array whose length SymCrypterBase.getIvSize gives for the algorithm;
        // Java fills it with zeros.
        return createSymCrypter(cryptAlg,doEncrypt,sKey,new byte[SymCrypterBase.getIvSize(cryptAlg)]);
    }



    /**
     * open is tried only when the device is closed, and the state is checked again afterwards
     * because open may return without leaving the device opened, in which case DeviceOpenException
     * is raised.
     */
    protected void checkDeviceOpened() throws DeviceOpenException, ConnectionException {
        if (!isOpened()) {
            open();
        }

        if (!isOpened()){
            throw new DeviceOpenException();
        }
    }

    @Override
    public void login(Login login) throws LoginException, ConnectionException {
        // Already logged in means no prompt; otherwise the Login gets the provider's context and
        // runs against this device.
        if (isLogined()){
            return;
        }
        login.setContext(getProvider().getContext());
        login.login(this,null);
    }

    /**
     * Same as login(Login), but the Login receives the caller's Context instead of the provider's.
     */
    public void login(Login login,Context context) throws LoginException, ConnectionException {
        if (isLogined()){
            return;
        }

        login.setContext(context);
        login.login(this,null);
    }

    /**
     * Below Android M the default Login is always used. From M on, the fingerprint prompt is shown
     * only when the manager has a biometric manager, the hardware is present, a fingerprint is
     * enrolled and the switch read by isBiometricSettingEnable is on; every other case falls back
     * to the default Login.
     */
    @Override
    public void login() throws LoginException, DeviceException, CertException, NoCertExistException {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                login(getDefaultLogin());
            }else {

                /**
                 * 支持指纹登录
                 */
                if (getProvider().getManager().getBManager() != null) {

                    /**
                     * 先判断手机硬件(外设支持)
                     */
                    if (getProvider().getManager().getBManager().isHardwareDetected()) {
                        /**
                         * 先判断是否注册了指纹
                         */
                        if (getProvider().getManager().getBManager().hasEnrolledFingerprints()) {
                            /**
                             * 判断指纹设置开关是否开着
                             */
                            if (isBiometricSettingEnable(getProvider().getContext())) {
                                /**
                                 * 跳出弹窗：使用指纹登录
                                 */
                                setFpon(true);
                                final boolean[] f2 = {false};
                                // authenticate reports through callbacks: success logs in with the
                                // password that exportPwd returns for the first sign certificate's
                                // given name, the same key setBiometricSettingEnable stores it
                                // under, while choosing the password option falls back to the
                                // default Login.
                                getProvider().getManager().getBManager().authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {

                                    @Override
                                    public void setStatus(String msg, int status) {
                                        // Status and message go into static fields of
                                        // BiometricPromptManager, so they hold only the latest
                                        // report for all callers.
                                        BiometricPromptManager.code = status;
                                        BiometricPromptManager.msg = msg;
                                    }

                                    @Override
                                    public void onUsePassword() throws LoginException, ConnectionException {
                                        login(getDefaultLogin());
                                        getProvider().getManager().getBManager().ContinueLoop();
                                    }

                                    @Override
                                    public void onSucceeded() throws Exception {
                                        login(exportPwd(getSignCert(0).getSubjectItem(DN.ID_GIVEN_NAME, 0)));
                                        getProvider().getManager().getBManager().ContinueLoop();
                                    }

                                    @Override
                                    public void onFailed() {

                                    }

                                    @Override
                                    public void onError(int code, String error) {
                                        // Unlike onFailed and onCancel, which do nothing, this
                                        // records the error and then calls ContinueLoop.
                                        setStatus(error, code);
                                        getProvider().getManager().getBManager().ContinueLoop();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            } else {
                                setFpon(false);
                                login(getDefaultLogin());//逻辑2：指纹开关关着
                            }
                        } else {
                            setFpon(false);
                            login(getDefaultLogin());
                        }
                    } else {
                        login(getDefaultLogin());//逻辑3：手机没有指纹硬件
                    }
                } else {
                    setFpon(false);
                    login(getDefaultLogin());
                }
            }
        }
        catch (LoginException e){
            // LoginException and ConnectionException pass through unchanged; the other checked
            // types this method declares are rethrown by their own type, and any other exception
            // is only printed.
            throw e;
        }
        catch (ConnectionException e){
            throw e;
        }
        catch (Exception e){
            e.printStackTrace();
            if (e instanceof DeviceException) throw (DeviceException) e;
            if (e instanceof CertException) throw (CertException) e;
            if (e instanceof NoCertExistException) throw (NoCertExistException) e;
        }
    }

    @Override
    public void login(Context context) throws LoginException, ConnectionException {
        // Uses the manager's default Login with the given Context.
        login(getDefaultLogin(),context);
    }

    @Override
    public List<Cert> listCert() throws DeviceException, CertException, NoCertExistException{
        // Containers are read from the device only once; certs, by contrast, is rebuilt on every
        // call.
        if (containers==null){
            containers=listContainer();
        }
        certs=new ArrayList<Cert>();
        // Each container adds getCert(true) then getCert(false), skipping nulls; two containers
        // holding both give four entries in that order, which fixes the indexes used by getCert.
        for(Container container :containers){
            if (container.getCert(true)!=null){
                certs.add(container.getCert(true));
            }
            if (container.getCert(false)!=null) {
                certs.add(container.getCert(false));
            }
        }

        return certs;
    }

    /**
     * Returns the cache as is, which stays null until listCert has run.
     */
    public List<Cert> getCerts() {
        return certs;
    }


    /**
     * Loads certificates only when the cache is null; an empty list counts as loaded, so it is not
     * re-read.
     */
    private void checkCertLoaded() throws DeviceException, ConnectionException, CertException, NoCertExistException {
        if (certs==null){
            listCert();
        }
    }

    @Override
    public int getCertCount() throws DeviceException, ConnectionException, CertException, NoCertExistException {
        checkCertLoaded();
        return  getCerts().size();
    }

    @Override
    public Cert getCert(int index) throws DeviceException, NoCertExistException, ConnectionException, CertException {
        checkCertLoaded();
        // Valid indexes run from 0 to size-1; anything else is reported as NoCertExistException
        // rather than an index error.
        if (index>=certs.size() || index<0){
            throw new NoCertExistException();
        }

        return  getCerts().get(index);
    }

    @Override
    public int getSignCertCount() throws DeviceException, ConnectionException, CertException, NoCertExistException {
        checkCertLoaded();
        int i=0;
        for(Cert cert: getCerts()){
            if (cert.isSignCert()){
                i++;
            }
        }

        return i;
    }

    @Override
    public Cert getSignCert(int index) throws DeviceException, NoCertExistException, ConnectionException, CertException {

        checkCertLoaded();
        // index counts sign certificates only: with certs [encrypt, sign, sign], index 1 returns
        // the third entry, and an index past the last sign certificate, or a negative one, ends
        // the loop and throws.
        int i=0;
        for(Cert cert: getCerts()){
            if (cert.isSignCert()){
                if (i==index){
                    return cert;
                }
                i++;
            }

        }
        throw new NoCertExistException();
    }

    @Override
    public int getEncryptCertCount() throws DeviceException, ConnectionException, CertException, NoCertExistException {
        checkCertLoaded();
        int i=0;
        for(Cert cert: getCerts()){
            if (cert.isEncryptCert()){
                i++;
            }
        }

        return i;
    }

    @Override
    public Cert getEncryptCert(int index) throws DeviceException, NoCertExistException, ConnectionException, CertException {

        checkCertLoaded();
        // Same counting as getSignCert, but over encryption certificates.
        int i=0;
        for(Cert cert: getCerts()){
            if (cert.isEncryptCert()){
                if (i==index){
                    return cert;
                }
                i++;
            }

        }
        throw new NoCertExistException();
    }

    @Override
    public Cert getSelectCert() {
        return selectCert;
    }

    @Override
    public Cert selectCert(boolean isReselect, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException {
        checkCertLoaded();
        // Without isReselect a previous choice of any role is returned as is.
        if (!isReselect && selectCert!=null){
            return selectCert;
        }

        // Zero certificates clears the selection and throws; one is chosen without asking; with
        // more, certSelect is given the provider context and returns an index into the list built
        // here.
        int count=getCertCount();
        if (count==0){
            selectCert=null;
            throw new NoCertExistException();
        }
        else if(count==1){
            selectCert=getCert(0);
            return selectCert;
        }
        else {
            List<Cert> list = new ArrayList<Cert>();
            for (int i = 0; i < count; i++) {
                list.add(getCert(i));
            }

            certSelect.setContext(getProvider().getContext());
            // list.get throws IndexOutOfBoundsException if certSelect returns a position outside
            // the list.
            selectCert = list.get(certSelect.select(list));
            return selectCert;
        }
    }

    @Override
    public Cert selectCert(boolean isReselect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException {
        // A new DefaultCertSelect is created for each call.
        return selectCert(isReselect,new DefaultCertSelect());
    }

    @Override
    public Cert selectSignCert(boolean isReselect, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException {
        checkCertLoaded();
        // A prior choice is reused only if it is a sign certificate; otherwise the sign
        // certificates are counted and selection proceeds as in selectCert.
        if (!isReselect && selectCert!=null && selectCert.isSignCert()){
            return selectCert;
        }

        int count=getSignCertCount();
        if (count==0){
            selectCert=null;
            throw new NoCertExistException();
        }
        else if(count==1){
            selectCert=getSignCert(0);
            return selectCert;
        }
        else {
            List<Cert> list = new ArrayList<Cert>();
            for (int i = 0; i < count; i++) {
                list.add(getSignCert(i));
            }

            certSelect.setContext(getProvider().getContext());
            selectCert = list.get(certSelect.select(list));
            return selectCert;
        }
    }

    @Override
    public Cert selectSignCert(boolean isReselect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException {
        return selectSignCert(isReselect,new DefaultCertSelect());

    }

    @Override
    public Cert selectEncryptCert(boolean isReselect, CertSelect certSelect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException {
        checkCertLoaded();
        // Mirrors selectSignCert with encryption certificates.
        if (!isReselect && selectCert!=null && selectCert.isEncryptCert()){
            return selectCert;
        }

        int count=getEncryptCertCount();
        if (count==0){
            selectCert=null;
            throw new NoCertExistException();
        }
        else if(count==1){
            selectCert=getEncryptCert(0);
            return selectCert;
        }
        else {
            List<Cert> list = new ArrayList<Cert>();
            for (int i = 0; i < count; i++) {
                list.add(getEncryptCert(i));
            }

            certSelect.setContext(getProvider().getContext());
            selectCert = list.get(certSelect.select(list));
            return selectCert;
        }
    }

    @Override
    public Cert selectEncryptCert(boolean isReselect) throws NoCertExistException, DeviceException, CancelException, ConnectionException, CertException {
        return selectEncryptCert(isReselect,new DefaultCertSelect());
    }


    @Override
    public boolean isSupportSymCryptAlg(String alg) {
        // Exact, case-sensitive match against the subclass's list; a null alg matches nothing and
        // gives false.
        String[] cryptAlgs=supportSymCryptAlgs();
        for (int i = 0; i < cryptAlgs.length; i++) {
            if (cryptAlgs[i].equals(alg)){
                return true;
            }
        }
        return false;
    }

    /**
     * Brackets a named operation for the listener; endTrans reports the same name with whether it
     * succeeded.
     */
    public void beginTrans(String name) {
        DeviceListener deviceListener = provider.getManager().getDeviceListener();
        if (deviceListener != null) {
            deviceListener.onBeginTrans(this, name);
        }
    }

    public void endTrans(String name, boolean suc) {
        DeviceListener deviceListener = provider.getManager().getDeviceListener();
        if (deviceListener != null) {
            deviceListener.onEndTrans(this, name, suc);
        }
    }

    public void writeXml(String keyName, String pwd) throws IOException {
        FileOutputStream fileOutputStream = null;

        // The file is named after keyName with .xml under the ProviderFile root on external
        // storage; the directory must already exist, since only the file is created.
        String path = Environment.getExternalStorageDirectory().getPath() + ProviderFile.ROOT_PATH + File.separator + keyName + ".xml";
        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }
        // Opening the stream without append truncates earlier content, so the file holds a single
        // password element.
        fileOutputStream = new FileOutputStream(file);

        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(fileOutputStream, "UTF-8");
        // Output is a UTF-8 document with standalone set, containing one password element whose
        // text is pwd.
        serializer.startDocument("utf-8", true);

        //<password>
        serializer.startTag(null, "password");
        serializer.text(pwd);
        serializer.endTag(null, "password");
        serializer.endDocument();

        fileOutputStream.flush();
        fileOutputStream.close();

    }

    public String readXml(String key) throws IOException, XmlPullParserException {
        String password = "";
        String baseDir = Environment.getExternalStorageDirectory().getPath() + ProviderFile.ROOT_PATH;
        File file = new File(baseDir, key + ".xml");
        // A missing file yields the empty string rather than an exception.
        if (!file.exists()) {
            return password;
        }
        int eventType;
        FileInputStream fileInputStream = new FileInputStream(file);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(fileInputStream, "UTF-8");
        eventType = parser.getEventType();
        // Walks every parse event; a password start tag followed directly by text sets the result,
        // so with several such tags the last one wins, and a tag with no text leaves the earlier
        // value.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("password")) {
                eventType = parser.next();
                if (parser.getEventType() == XmlPullParser.TEXT) {
                    password = parser.getText();
                }
            }
            eventType = parser.next();

        }
        fileInputStream.close();

        return password;

    }


    @Override
    public boolean isBiometricSettingEnable(Context context) throws LoginException, DeviceException, NoCertExistException, CertException {
        // The switch is stored in SPUtils under the first sign certificate's given name and reads
        // false when never set.
        return SPUtils.getBoolean(context, getSignCert(0).getSubjectItem(DN.ID_GIVEN_NAME, 0), false);

    }

    @Override
    public void setBiometricSettingEnable(Context context, boolean enable) throws LoginException, DeviceException, NoCertExistException, CertException {
        // Logging out first forces a fresh login with the given context before getCryptPwd is read
        // and passed to storePwd under the same given-name key that the fingerprint login passes
        // to exportPwd.
        if (isLogined()) {
            logout();
        }
        login(context);
        try {
            this.storePwd(getSignCert(0).getSubjectItem(DN.ID_GIVEN_NAME, 0), getCryptPwd());
        } catch (Exception e) {
            // A failure to store the password is printed and does not stop the switch from being
            // saved.
            e.printStackTrace();
        }
        // The flag is written even when enable is false, so turning the switch off overwrites the
        // stored value.
        SPUtils.put(context, getSignCert(0).getSubjectItem(DN.ID_GIVEN_NAME, 0), enable);
    }


    public abstract Container createContainer(String containerName) throws ContainerException, DeviceException, LoginException, NoCertExistException, CertException;


    public abstract void close();

    /**
     * Called by the three-argument createSymCrypter with its zero-filled IV after the license
     * check.
     */
    public abstract SymCrypter createSymCrypter(String cryptAlg, boolean doEncrypt, SKey sKey, byte[] iv) throws SymCryptException, DeviceException;

    public abstract void deleteContainer(Container container) throws ContainerException, DeviceException, LoginException, NoCertExistException, CertException;

    public abstract void deleteData(String dataPath) throws DataException, DeviceException, LoginException, ConnectionException, NoCertExistException, CertException;

    public abstract void deleteKey(SKey sKey) throws KeyException, DeviceException;

    public abstract String[] enumData() throws DataException, DeviceException;

    public abstract void format(String devicePwd, String label) throws FormatDeviceException, DeviceException;

    public abstract SKey generateKey(String cryptAlg, String keyStorePath) throws KeyException, DeviceException;

    public abstract Device.DeviceInfo getDeviceInfo() throws DeviceException;



    public abstract SKey getKey(String keyPath) throws KeyException, DeviceException;

    public abstract int getKeystoreVersion();

    public abstract byte[] getRandom(int size) throws DeviceException;

    public abstract SKey importKey(String keyStorePath, String cryptAlg, byte[] keyValue) throws KeyException, DeviceException;

    public abstract void initPassword(String oldPwd, String newPwd) throws SetPasswordException, DeviceException;

    public abstract boolean isLogined();

    public abstract boolean isOpened();

    /**
     * Source of the containers that listCert caches.
     */
    public abstract List<? extends Container> listContainer() throws DeviceException, ConnectionException, CertException;

    /**
     * Password login used by cspLogin and by the fingerprint success path.
     */
    public abstract void login(String pwd) throws LoginException, ConnectionException;

    public abstract void logout();

    public abstract void open() throws DeviceOpenException, ConnectionException;

    public abstract byte[] readData(String dataPath) throws DataException, DeviceException, LoginException;

    public abstract void setPassword(String oldPwd, String newPwd) throws SetPasswordException, DeviceException, ConnectionException;

    /**
     * storePwd and exportPwd form a pair keyed by the first sign certificate's given name in the
     * fingerprint flow.
     */
    public abstract void storePwd(String key, String pwd) throws Exception;

    public abstract String exportPwd(String key) throws Exception;

    public abstract String[] supportSymCryptAlgs();

    public abstract void writeData(String dataPath, byte[] data, boolean dataType) throws DataException, DeviceException, LoginException, ConnectionException, NoCertExistException, CertException;
}
