/*
 * Wraps a native smart-key API and Android Bluetooth discovery behind static methods that return
 * the API's status codes (the code treats 0 as success) or turn failures into exceptions.
 * initialize must run first: it stores the Context and Bluetooth adapter that listDevices, the
 * broadcast receiver and uninitialize rely on. Discovery results flow from the receiver through
 * addDevice into the shared deviceList. Handles come back through one-element long arrays:
 * connectDevice yields a device handle, openApplication or Format an application handle,
 * openContainer or CreateContainer a container handle, and later calls take these. Key and cipher
 * blobs cross as little-endian byte layouts built and parsed by byteToInt, intToByte and the Byte2
 * converters.
 */
package com.tellafen.crypto.imp.zfsim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.tellafen.crypto.Device;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SignException;
import com.zf.simkeycmdapi.SimKeyCmd;
import com.zf.smart.SmartCTCAPI;
import com.zf.smart.SmartCTCAPI.BLOCKCIPHERPARAM;
import com.zf.smart.SmartCTCAPI.ECCCIPHERBLOB;
import com.zf.smart.SmartCTCAPI.ECCPRIVATEKEYBLOB;
import com.zf.smart.SmartCTCAPI.ECCPUBLICKEYBLOB;
import com.zf.smart.SmartCTCAPI.ECCSIGNATUREBLOB;
import com.zf.smart.SmartCTCAPI.ENVELOPEDKEYBLOB;
import com.zf.smart.SmartCTCAPI.RSAPUBLICKEYBLOB;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.List;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org2.bouncycastle.crypto.digests.SHA1Digest;
import org2.bouncycastle.util.encoders.Base64;

public class zfSimKeyInterface {
    public static final String LOG_TAG = "ZfSimKey";

    /**
     * Single API instance shared by every static method; all device, application, container and
     * key handles are passed back into it.
     */
    private static SmartCTCAPI smartapi = new SmartCTCAPI();
    private static SimKeyCmd cmdapi = null;
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Bluetooth addresses collected by addDevice during a scan; listDevices clears it and returns
     * this same list object, so a list a caller still holds is emptied and refilled by the next
     * scan.
     */
    private static List<String> deviceList = new ArrayList<String>();
    private static String connectedDevAddr = null;
    private static int ret = 0;
    /**
     * Set by initialize and used to register and unregister mReceiver, so initialize has to run
     * before uninitialize.
     */
    static Context context;

    /**
     * Written by the receiver, scanLeDevice and uninitialize; the wait loop in scanLeDevice stops
     * as soon as it becomes true.
     */
    private static boolean scanBluetoothFinished = false;
    /**
     * Counted in one-second sleeps by scanLeDevice, so 10 gives a scan of at most about ten
     * seconds.
     */
    private static final long SCAN_PERIOD= 10;
    /**
     * Algorithm ID that SM3DigestInit passes to SKF_DigestInit.
     */
    private static long SGD_SM3 = 0x00000001;

    /**
     * SDK接口
     */
    public static boolean initialize(Context context) {
        // Must be called before listDevices and uninitialize. Returns false with nothing
        // registered when the device has no Bluetooth adapter. Otherwise it asks the adapter to
        // turn on, registers mReceiver for found-device and discovery-finished broadcasts, and
        // returns true without waiting for the adapter to finish enabling.
        zfSimKeyInterface.context = context;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        mBluetoothAdapter.enable();
        registeBluetoothrBroadcastReceiver();
        return true;
    }

    public static void uninitialize() {
        Log.d(LOG_TAG, "onDestory...");
        // 关闭正在扫描的BLE
        if (mBluetoothAdapter != null) {
            // Stopping discovery and raising the flag lets a scan waiting in scanLeDevice leave
            // its loop on the next tick instead of sleeping out the full period.
            mBluetoothAdapter.cancelDiscovery();
            scanBluetoothFinished = true;
        }
        // A single unregister removes mReceiver for both filters registered in initialize.
        unregisterBluetoothBroadcastReceiver();
    }

    /**
     * 搜索当前可用设备
     *
     * @return
     */
    public static List<String> listDevices() {
        // Blocks the calling thread for the scan, up to SCAN_PERIOD seconds, then returns the
        // addresses the receiver added in that time; an empty list means nothing matching was
        // found.
        deviceList.clear();
        scanLeDevice(true);
        return deviceList;
    }

    private static void addDevice(final BluetoothDevice device, int rssi) {
        // Runs from mReceiver for each found device. Skips addresses already listed and devices
        // that report no name, then keeps only devices whose name contains the fixed marker
        // string. It stores the address, not the name. Any exception is printed and swallowed, so
        // one bad broadcast does not break the receiver.
        try {
            boolean isExist = false;
            for (String addr : deviceList) {
                if (addr.equals(device.getAddress())) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                String devName = device.getName();
                if (devName == null) {
                    return;
                }
                String macAddress = device.getAddress();
                Log.d(LOG_TAG, String.format("找到设备:%s", macAddress));
                if (devName.contains("ZHONGFU-SIMKEY-V2.0")) {
                    Log.d(LOG_TAG, String.format("添加设备:%s", devName));
                    deviceList.add(macAddress);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void scanLeDevice(final boolean enable) {
        if (enable) {
            Log.d(LOG_TAG, "start Le scanning ...");
            // A discovery that is still running is cancelled so that startDiscovery begins a fresh
            // one.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
                scanBluetoothFinished = true;
            }
            // Reset after the cancel above, because that branch also sets the flag and would
            // otherwise end the wait at once.
            scanBluetoothFinished = false;
            mBluetoothAdapter.startDiscovery();

            long periodTime = SCAN_PERIOD; // 10 seconds
            // Polls once per second. With SCAN_PERIOD 10 the loop exits after ten sleeps, or
            // earlier when mReceiver sees ACTION_DISCOVERY_FINISHED. An interrupt is printed and
            // that tick is retried without decrementing.
            while (!scanBluetoothFinished && periodTime != 0) {
                try {
                    Thread.sleep(1000);
                    periodTime--;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d(LOG_TAG, "stop Le scanning after 10 seconds ...");
            // Discovery is cancelled even when it finished on its own, so none is left running
            // after the method returns.
            mBluetoothAdapter.cancelDiscovery();
            scanBluetoothFinished = true;
        } else {
            Log.d(LOG_TAG, "stop Le scanning ...");

            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * 连接设备
     *
     * @param devName
     * @param device
     * @return
     */
    public static long connectDevice(String devName, long[] device) {
        long ret = 0;
        // The name is sent as platform-default-charset bytes. On success the device handle is
        // written to device[0], which later calls such as getDeviceInfo and disConnect take. The
        // status code is returned unchanged.
        byte[] dn = devName.getBytes();

        ret = smartapi.SKF_ConnectDev(dn, device);
        Log.d("smart--SKF_ConnectDev", "ret=" + Long.toHexString(ret));
        Log.d(LOG_TAG, String.format("连接设备:%d", device[0]));
        return ret;
    }

    public static long openApplication(long device, String appName, long[] application) {
        long ret = 0;
        byte[] appname = appName.getBytes();
        // Opens a named application on the connected device and writes its handle to
        // application[0]; login, the file methods, container methods and closeApplication take
        // that handle.
        ret = smartapi.SKF_OpenApplication(device, appname, application);
        Log.d("smart--SKF_OpenApplication", Long.toHexString(ret));
        return ret;
    }

    public static long closeApplication(long application) {
        long ret = smartapi.SKF_CloseApplication(application);
        Log.d("smart--closeApplication", Long.toHexString(ret));
        return ret;
    }

    private static void registeBluetoothrBroadcastReceiver() {
        // Registers the same receiver once per action, so one instance handles both found-device
        // and discovery-finished broadcasts.
        IntentFilter bluetoothFilter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(mReceiver, bluetoothFilter);

        IntentFilter bluetoothDiscoveryFilter = new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, bluetoothDiscoveryFilter);
    }

    private static void unregisterBluetoothBroadcastReceiver() {
        context.unregisterReceiver(mReceiver);
    }

    /**
     * Kept as a single static instance so that initialize registers, and uninitialize unregisters,
     * the same receiver object.
     */
    private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles the two actions registered in initialize. A found device goes to addDevice
        // together with the signal strength read from the extras. Discovery-finished raises
        // scanBluetoothFinished so that scanLeDevice stops waiting early.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                device.getName();
                Bundle bundle = intent.getExtras();
                addDevice(device, bundle.getShort(BluetoothDevice.EXTRA_RSSI));

                // When discovery is finished
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                scanBluetoothFinished = true;
            }
        }
    };

    public static long getDeviceInfo(long device, Device.DeviceInfo deviceInfo, long[] authAlgId) {
        long ret = 0;
        // Reads the device information in one call. On failure it returns the status and leaves
        // deviceInfo and authAlgId unset. On success the serial is trimmed, which also strips
        // trailing NUL padding; the label is kept untrimmed. Each version becomes major.minor with
        // both parts cast to int, so major 1 and minor 2 give 1.2. The authentication algorithm ID
        // goes to authAlgId[0].
        SmartCTCAPI.DEVICEINFO devInfo = new SmartCTCAPI.DEVICEINFO();

        ret = smartapi.SKF_GetDevInfo(device, devInfo);
        Log.d("smart--SKF_GetDevInfo", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }

        deviceInfo.setSerialNumber(new String(devInfo.SerialNumber).trim());
        deviceInfo.setFirmwareVersion((int) devInfo.FirmwareVersion.major + "." + (int) devInfo.FirmwareVersion.minor);
        deviceInfo.setHardwareVersion((int) devInfo.HWVersion.major + "." + (int) devInfo.HWVersion.minor);
        deviceInfo.setLabel(new String(devInfo.Label));
        authAlgId[0] = devInfo.DevAuthAlgId;
        return ret;
    }

    public static long disConnect(long phDev) {
        long ret = 0;
        // Logs the handle and status around SKF_DisConnectDev and returns that status unchanged;
        // nothing is thrown on failure.
        Log.d(LOG_TAG, String.format("断开连接开始,handle=%d", phDev));
        ret = smartapi.SKF_DisConnectDev(phDev);
        Log.d(LOG_TAG, String.format("断开连接完成,ret=%d, handle=%d", ret, phDev));
        return ret;
    }

    /**
     * 关闭智能钥匙应用
     * @param phApplication 应用的句柄
     * @return
     */
    public static long closApplication(long phApplication) {
        // Returns the API status unchanged; a failed close throws nothing.
        long ret = 0;
        ret = smartapi.SKF_CloseApplication(phApplication);
        Log.d("smart--SKF_CloseApplication", Long.toHexString(ret));
        return ret;
    }

    /**
     * 列出keyobj下的容器
     *
     * @param devHandle
     * @return
     */
    public static String[] listContainers(long devHandle) {
        long ret = 0;
        List<String> cntNamesList = new ArrayList<String>();
        // The first call passes a null buffer so that the API reports the needed byte count in
        // containersSize[0]; the second call fills a buffer of exactly that size.
        long[] containersSize = new long[2];
        containersSize[0] = 256;
        byte[] nameList;

        ret = smartapi.SKF_EnumContainer(devHandle, null, (long[]) containersSize);
        Log.d("smart--SKF_EnumContainer", Long.toHexString(ret));
        if (ret != 0) {
            // Errors are reported as an empty array, so callers cannot tell a failure from a key
            // that holds no containers.
            return new String[0];
        }
        Log.d("smart--SKF_EnumContainer len is ",
                Long.toHexString(containersSize[0]));

        // Each name is staged here before it becomes a String, so a name longer than 64 bytes
        // would make the arraycopy throw.
        byte[] tempName = new byte[64];
        if (containersSize[0] != 0) {
            nameList = new byte[(int) containersSize[0]];
            ret = smartapi
                    .SKF_EnumContainer(devHandle, nameList, containersSize);
            Log.d("smart--SKF_EnumContainer", Long.toHexString(ret));
            if (ret != 0) {
                return new String[0];
            }
            // A list that starts with two NUL bytes holds no names.
            if (nameList[0] == 0 && nameList[1] == 0) {
                String[] emptyResult = new String[0];
                return emptyResult;
            }

            long containerLen = containersSize[0];

            // Counts NUL separators up to the double NUL that ends the list; zero means no
            // terminated name was found, and the result is empty.
            int splitCount = 0;
            for (int i = 0; i < (int) containersSize[0]; i++) {
                if (nameList[i] == 0) {
                    splitCount++;
                    if (nameList[i + 1] == 0) {
                        break;
                    }
                }
            }
            if (splitCount == 0) {
                String[] emptyResult = new String[0];
                return emptyResult;
            }

            // Splits the NUL-separated, double-NUL-terminated list. For bytes ab\0c\0\0, the NUL
            // at index 2 yields ab and the NUL at index 4 yields c; the NUL at index 5 that
            // follows then stops the loop, giving [ab, c]. Empty segments are skipped.
            int temploc = 0;
            for (int i = 0; i < (int) containerLen; i++) {
                if (nameList[i] == 0) {
                    int nameLen = i - temploc;
                    System.arraycopy(nameList, temploc, tempName, 0, nameLen);

                    temploc = i + 1;
                    String cntname = null;
                    if (nameLen != 0) {
                        cntname = new String(tempName, 0, nameLen);
                        cntNamesList.add(cntname); // add to namelist
                    }
                    if (nameList[temploc] == 0) {
                        break; // copy done
                    }
                }
            }
        }
        String[] cntNameArray = (String[]) cntNamesList
                .toArray(new String[cntNamesList.size()]);
        return cntNameArray;
    }

    /**
     * 打开手机中的容器
     *
     * @param application 应用的句柄
     * @param cntName     容器的名字
     * @param cntHandle   容器的句柄
     * @return 0，打开成功，其它，失败
     */
    public static long openContainer(long application, String cntName,long[] cntHandle) {
        long ret = 0;
        // Writes the container handle to cntHandle[0]; getContainerInfo, getCert, Sign and the key
        // import methods take it.
        byte[] cname = cntName.getBytes();
        ret = smartapi.SKF_OpenContainer(application, cname, cntHandle);
        Log.d("smart--SKF_OpenContainer", Long.toHexString(ret));
        return ret;
    }

    /**
     * 关闭容器
     * @param hContainer 容器的句柄
     * @return
     */
    public static long closeContainer(long hContainer) {
        long ret = 0;
        ret = smartapi.SKF_CloseContainer(hContainer);
        Log.d("smart--SKF_CloseContainer", Long.toHexString(ret));
        return ret;
    }

    /**
     * 获取容器中密钥对算法信息
     *
     * @param cntHandle 容器句柄
     * @return 0，获取成功，其它，失败
     */
    public static long getContainerInfo(long cntHandle, String[] algName) {
        // Maps the container type to the algorithm name that Sign and the encrypt methods compare
        // against: 1 gives RSA and 2 gives SM2. Any other type returns -1 and leaves algName[0]
        // unset.
        long[] ContainerType = new long[2];
        long ret = smartapi.SKF_GetContainerType(cntHandle, ContainerType);
        Log.d("smart--SKF_GetContainerType", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }
        if (ContainerType[0] == 0x00000001) {
            algName[0] = "RSA";
        } else if (ContainerType[0] == 0x00000002) {
            algName[0] = "SM2";
        } else {
            return -1;// 容器的类型错误
        }
        return ret;
    }

    /**
     * 获取容器的证书
     *
     * @param cntHandle 容器的句柄
     * @param keyType   密钥对类型（1，签名密钥对，2，加密密钥对）
     */
    public static byte[] getCert(long cntHandle, int keyType, int length) {
        long ret = 0;
        // keyType 1 selects the signing certificate; every other value, not only 2, selects the
        // encryption certificate.
        boolean bsignflag = true;
        if (keyType == 1) {
            bsignflag = true;// 签名证书
        } else {
            bsignflag = false;// 加密证书
        }
        byte[] pbCerts;
        long[] pulCertenln = new long[2];
        // This first export, with a null buffer, only reports the certificate length in
        // pulCertenln[0]; any failure returns null.
        ret = smartapi.SKF_ExportCertificate(cntHandle, bsignflag, null,
                pulCertenln);
        Log.d("smart--SKF_ExportCertificate", Long.toHexString(ret));
        if (ret != 0) {
            return null;
        }
        Log.d("smart--SKF_ExportCertificate len is ",
                Long.toHexString(pulCertenln[0]));
        // The second export writes into a fixed 4096-byte buffer. Exactly the reported length is
        // then copied out, so the result holds only the certificate bytes.
        pbCerts = new byte[4096];
        ret = smartapi.SKF_ExportCertificate(cntHandle, bsignflag, pbCerts,
                pulCertenln);
        Log.d("smart--SKF_ExportCertificate", Long.toHexString(ret));
        if (ret != 0) {
            return null;
        }
        byte[] cert = new byte[(int) pulCertenln[0]];
        System.arraycopy(pbCerts, 0, cert, 0, (int) pulCertenln[0]);
        return cert;
    }

    /**
     * 登录（确认PIN码）
     *
     * @param phAppliction
     * @param strPin
     */
    public static void login(long phAppliction, String strPin)
            throws LoginException, DeviceException {

        // Verifies the PIN with type 1, where initPassword uses 0 for the administrator PIN, and
        // returns normally only on status 0. One status gives a LoginException saying the device
        // is locked, and another a LoginException saying it was removed. A third gives a
        // PasswordWithRetryTimesException carrying the remaining tries from pulRetryCount[0].
        // Anything else gives a plain LoginException.
        long ret = 0;
        long[] pulRetryCount = new long[1];
        byte[] pin = strPin.getBytes();

        ret = smartapi.SKF_VerifyPIN(phAppliction, 1, pin, pulRetryCount);
        Log.d("smart--SKF_VerifyPIN", Long.toHexString(ret));
        Log.d("smart--SKF_VerifyPIN pulRetryCount",
                Long.toHexString(pulRetryCount[0]));
        if (ret != 0) {
            if (ret == 0x0A000025) {
                LoginException le = new LoginException();
                String localMessage = "设备已锁定！";
                le.setDetailMessage(localMessage);
                throw le;
            } else if (ret == 0x0A000023) {
                LoginException le = new LoginException();
                String localMessage = "设备已移除！";
                le.setDetailMessage(localMessage);
                throw le;
            } else if (ret == 0x0A000024) {
                throw new PasswordWithRetryTimesException((int) pulRetryCount[0]);
            } else {
                throw new LoginException();
            }
        }
    }

    /**
     * 用户注销
     *
     * @param hApplication
     * @return
     * @throws DeviceException
     */
    public static long logout(long hApplication) throws DeviceException {
        // Clears the application's login state. Any failure becomes a DeviceException, so the
        // value returned is always 0.
        long ret = smartapi.SKF_ClearSecureState(hApplication);
        if (ret != 0) {
            throw new DeviceException();
        }
        return ret;
    }

    public static void ChangePin(long pvDev, String oldkey, String newkey)
            throws SetPasswordException, DeviceException {
        // Changes the type-1 PIN. On failure the message depends on the retry count the API
        // reports, not on the status. A count of 0 gives a SetPasswordException saying the device
        // is locked. Any other count reuses the message that PasswordWithRetryTimesException
        // builds for that count, still thrown as a SetPasswordException.
        long[] pulRetryCount = new long[1];
        byte[] bold = oldkey.getBytes();
        byte[] bnew = newkey.getBytes();
        long ret = smartapi.SKF_ChangePIN(pvDev, 1, bold, bnew, pulRetryCount);
        if (ret != 0) {
            SetPasswordException spe = new SetPasswordException();
            String localMessage = null;
            long retrycount = pulRetryCount[0];
            if (retrycount == 0) {
                localMessage = "设备已锁定！";
                spe.setDetailMessage(localMessage);
                throw spe;
            } else {
                localMessage = new PasswordWithRetryTimesException((int) retrycount).getDetailMessage();
                spe.setDetailMessage(localMessage);
                throw spe;
            }
        }
    }

    /**
     * 产生随机数
     *
     * @param hDev
     * @param len
     * @return
     */
    public static byte[] genRandom(long hDev, int len) throws DeviceException {
        long ret = 0;
        // Fills a new array of len bytes from the device's generator; any nonzero status becomes a
        // DeviceException.
        byte[] random = new byte[len];
        ret = smartapi.SKF_GenRandom(hDev, random, len);
        if (ret != 0) {
            throw new DeviceException();
        }
        return random;
    }

    /**
     * 删除文件
     */
    public static long DeleteFile(long hApplication, String fileName) {
        long ret = 0;
        byte[] fname = fileName.getBytes();
        // Deletes the named file in the application and returns the status; WriteFile uses the
        // same call to replace a file.
        ret = smartapi.SKF_DeleteFile(hApplication, fname);
        Log.d("smart--SKF_DeleteFile", Long.toHexString(ret));
        return ret;
    }

    public static long WriteFile(long hApplication, String fileName,
                                 byte[] fileData, boolean isProtect) throws DeviceException {
        // Creates the file sized to fileData and writes it from offset 0. Rights start as read
        // 0x10 and write 0xFF. isProtect true lowers write to 0x10 and false raises read to 0xFF,
        // so the pair is either (0x10, 0x10) or (0xFF, 0xFF).
        long ret = 0;
        byte[] fname = fileName.getBytes();
        long fileSize = fileData.length;
        long ReadRight = 0x10;
        long WriteRight = 0xFF;
        if (isProtect) {
            WriteRight = 0x10;
        } else {
            ReadRight = 0xFF;
        }
        ret = smartapi.SKF_CreateFile(hApplication, fname, fileSize, ReadRight,
                WriteRight);
        if (ret != 0) {
            // On this one create status the file is deleted, created again with the new size and
            // rights, and then written. Any other create failure is returned without writing.
            if (ret == 0x0A00002F) {
                ret = smartapi.SKF_DeleteFile(hApplication, fname);
                Log.d("smart--SKF_DeleteFile", Long.toHexString(ret));
                if (ret != 0) {
                    return ret;
                }
                ret = smartapi.SKF_CreateFile(hApplication, fname, fileSize,
                        ReadRight, WriteRight);
                Log.d("smart--SKF_CreateFile", Long.toHexString(ret));
            } else {
                return ret;
            }
        }
        ret = smartapi.SKF_WriteFile(hApplication, fname, 0, fileData,
                fileData.length);
        Log.d("smart--SKF_WriteFile", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }
        return ret;
    }

    public static long GetFileInfo(long hApplication, String fileName,
                                   long[] fileSize, long[] ReadRight, long[] WriteRight)
            throws DeviceException {
        long ret = 0;
        byte[] fname = fileName.getBytes();
        // Copies the size and the read and write rights into slot 0 of the caller's arrays only on
        // success; on failure they are left untouched.
        SmartCTCAPI.FILEATTRIBUTE FileInfo = new SmartCTCAPI.FILEATTRIBUTE();
        ret = smartapi.SKF_GetFileInfo(hApplication, fname, FileInfo);
        if (ret != 0) {
            return ret;
        }
        fileSize[0] = FileInfo.FileSize;
        ReadRight[0] = FileInfo.ReadRights;
        WriteRight[0] = FileInfo.WriteRights;
        return ret;
    }

    public static long ReadFile(long hApplication, String fileName,
                                long reqLen, byte[] fileData) throws DeviceException {
        long ret = 0;
        byte[] fname = fileName.getBytes();
        // Reads from offset 0 with reqLen as the requested length, straight into fileData. The
        // count actually read stays in a local array, so callers see only the status.
        long[] getLen = new long[1];
        getLen[0] = reqLen;
        ret = smartapi.SKF_ReadFile(hApplication, fname, 0, reqLen, fileData,
                getLen);
        if (ret != 0) {
            return ret;
        }
        return ret;
    }
    public static long EnumFile(long hApplication, List<String> fileList)
            throws DeviceException {
        long ret = 0;
        // Uses the same two-call pattern as listContainers, but the second call fills a fixed
        // 1024-byte buffer. Names are appended to the caller's fileList, which is not cleared
        // first.
        byte[] getlist = new byte[1024];
        long[] fileListSize = new long[2];
        ret = smartapi.SKF_EnumFiles(hApplication, null, fileListSize);
        if (ret != 0) {
            return ret;
        }
        ret = smartapi.SKF_EnumFiles(hApplication, getlist, fileListSize);
        // A buffer that begins with two NULs means there are no files; 0 is returned and nothing
        // is added.
        if (getlist[0] == 0 && getlist[1] == 0) {
            return 0;
        }

        long containerLen = fileListSize[0];
        int splitCount = 0;
        for (int i = 0; i < (int) fileListSize[0]; i++) {
            if (getlist[i] == 0) {
                splitCount++;
                if (getlist[i + 1] == 0) {
                    break;
                }
            }
        }
        if (splitCount == 0) {
            return 0;
        }

        // Parses exactly as listContainers does, staging each name in a 64-byte buffer, and then
        // returns the status of the enumeration.
        int temploc = 0;
        byte[] tempName = new byte[64];
        for (int i = 0; i < (int) containerLen; i++) {
            if (getlist[i] == 0) {
                int nameLen = i - temploc;
                System.arraycopy(getlist, temploc, tempName, 0, nameLen);

                temploc = i + 1;
                String cntname = null;
                if (nameLen != 0) {
                    cntname = new String(tempName, 0, nameLen);
                    fileList.add(cntname); // add to namelist

                }
                if (getlist[temploc] == 0) {
                    break; // copy done
                }
            }
        }
        return ret;
    }

    public static long SM3DigestInit(long devHandle, byte[] publickeyBlob,long[] Digesthandle) {
        // Starts a device-side digest bound to a public key, given in the 132-byte layout that
        // Byte2ECCPublickeyBlob reads, and to the fixed 16-byte user ID below. The handle in
        // Digesthandle[0] is then fed to SM3DigestUpdate any number of times and finished with
        // SM3DigestFinal.
        ECCPUBLICKEYBLOB pubKey = new ECCPUBLICKEYBLOB();
        Byte2ECCPublickeyBlob(publickeyBlob, pubKey);
        //the length of userID is fixed
        byte[] UserID = "1234567812345678".getBytes();
        return smartapi.SKF_DigestInit(devHandle, SGD_SM3, pubKey, UserID, UserID.length, Digesthandle);
    }

    public static long SM3DigestUpdate(long DigestHandle, byte[] data, long dataLen) {
        return smartapi.SKF_DigestUpdate(DigestHandle, data, dataLen);
    }

    /**
     * Writes the digest into sm3Digest and its length into digestLen[0]; call only after
     * SM3DigestInit and the updates on the same handle.
     */
    public static long SM3DigestFinal(long DigestHandle, byte[] sm3Digest, long[] digestLen) {
        return smartapi.SKF_DigestFinal(DigestHandle, sm3Digest, digestLen);
    }

    /**
     * 签名
     *
     * @param cntHandle
     * @param data
     * @param data_length
     * @param text_type   算法名称，"RSA"或"SM2"
     * @return
     */
    public static byte[] Sign(long cntHandle, byte[] data, long data_length, String text_type, int per_length) throws DeviceException, SignException {
        // RSA and SM2 take different paths, matching the names that getContainerInfo reports; any
        // other text_type returns null instead of throwing.
        if ("RSA".equals(text_type)) {
            byte[] signed_data = new byte[256];
            long[] signed_length = new long[2];
            signed_length[0] = 256;
            // Builds the block to sign in a zeroed 128-byte array: a fixed 15-byte prefix, then
            // data copied from offset 15. data_length may therefore be at most 113 before
            // arraycopy throws. For data_length 20 the API signs 35 bytes.
            byte[] T_data = new byte[128];
            for (int counter = 0; counter < 128; counter++) {
                T_data[counter] = 0;
            }
            T_data[0] = 0x30;
            T_data[1] = 0x21;
            T_data[2] = 0x30;
            T_data[3] = 0x09;
            T_data[4] = 0x06;
            T_data[5] = 0x05;
            T_data[6] = 0x2b;
            T_data[7] = 0x0e;
            T_data[8] = 0x03;
            T_data[9] = 0x02;
            T_data[10] = 0x1a;
            T_data[11] = 0x05;
            T_data[12] = 0x00;
            T_data[13] = 0x04;
            T_data[14] = 0x14;
            int i = (int) data_length;
            System.arraycopy(data, 0, T_data, 15, i);

            long ret = smartapi.SKF_RSASignData(cntHandle, T_data, 15 + i,
                    signed_data, signed_length);// 签名
            Log.e("smart--SKF_RSASignData", Long.toHexString(ret));
            if (ret != 0) {
                throw new SignException();
            }
            // The signature buffer holds 256 bytes; the API reports the real length in
            // signed_length[0], and only that many bytes are returned.
            byte[] sign_result = new byte[(int) signed_length[0]];
            System.arraycopy(signed_data, 0, sign_result, 0,
                    (int) signed_length[0]);
            return sign_result;
        } else if ("SM2".equals(text_type)) {
            ECCSIGNATUREBLOB signatureBlob = new ECCSIGNATUREBLOB();
            long ret = smartapi.SKF_ECCSignData(cntHandle, data, data_length,
                    signatureBlob);
            Log.e("smart--SKF_ECCSignData", Long.toHexString(ret));
            if (ret != 0) {
                throw new SignException();
            }
            // Keeps the last per_length bytes of each coordinate; with a 64-byte r and per_length
            // 32, bytes 32 to 63 are copied. Both values are read as unsigned and encoded as a DER
            // SEQUENCE of two INTEGERs, r then s.
            byte[] r = new byte[per_length];
            System.arraycopy(signatureBlob.r,
                    signatureBlob.r.length - per_length, r, 0, per_length);
            byte[] s = new byte[per_length];
            System.arraycopy(signatureBlob.s,
                    signatureBlob.s.length - per_length, s, 0, per_length);
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new DERInteger(new BigInteger(1, r)));
            v.add(new DERInteger(new BigInteger(1, s)));
            DERSequence sig = new DERSequence(v);
            return sig.getDEREncoded();
        } else {
            return null;
        }
    }

    public static long ExportPublicKeyBlob(long containerHandle, String algName, boolean signType, byte[] publickeyBlob, long[] lenPubKey) throws DeviceException {
        long ret = 0;
        // Writes the exported blob into publickeyBlob and its length into lenPubKey[0]; signType
        // true selects the signing key, as in the import methods below.
        ret = smartapi.SKF_ExportPublicKey(containerHandle, signType, publickeyBlob, lenPubKey);
        return ret;
    }

    public static int byteToInt(byte[] b) {
        // Reads four bytes little-endian, so {0x00, 0x01, 0x00, 0x00} gives 256. The last byte is
        // not masked, so its sign carries into the result: {0, 0, 0, 0x80} gives
        // Integer.MIN_VALUE. Only the first four bytes are read, so a whole blob can be passed to
        // read its first field.
        int s = 0;
        s = (b[0] & 0xff) + 0;
        s = s + ((b[1] & 0xff) << 8);
        s = s + ((b[2] & 0xff) << 16);
        s = s + (b[3] << 24);
        return s;
    }

    public static byte[] intToByte(int i) {
        // Inverse of byteToInt, least significant byte first: 256 gives {0x00, 0x01, 0x00, 0x00}.
        byte[] abyte0 = new byte[4];
        abyte0[0] = (byte) (0xff & i);
        abyte0[1] = (byte) ((0xff00 & i) >> 8);
        abyte0[2] = (byte) ((0xff0000 & i) >> 16);
        abyte0[3] = (byte) ((0xff000000 & i) >> 24);
        return abyte0;
    }

    /**
     * ECC公钥加密
     *
     * @param hDev
     * @param algName 加密算法
     * @param pubKey  公钥
     * @param in      待加密数据
     * @param outLen
     * @return 0，成功，其它，失败
     */
    public static long EccPublicEncrypt(long hDev, String algName,
                                        byte[] pubKey, long[] outLen, byte[] in, int inLen,ECCCIPHERBLOB eCCCIPHERBLOB)
            throws DeviceException {
        long ret = 0;
        // Only SM2 is handled; other names return -1 without calling the API. The public key is
        // converted from the 132-byte blob layout. The ciphertext goes into the caller's
        // ECCCIPHERBLOB, whose fields are then logged in hex.
        if ("SM2".equals(algName)) {
            ECCPUBLICKEYBLOB eccPubKey = new ECCPUBLICKEYBLOB();
            Byte2ECCPublickeyBlob(pubKey, eccPubKey);
            ret = smartapi.SKF_ExtECCEncrypt(hDev, eccPubKey, in, inLen,
                    eCCCIPHERBLOB);
            Log.d("smart--SKF_ExtECCEncrypt", Long.toHexString(ret));
            Log.d("ECCCIPHERBLOB.X",
                    byte2hex(eCCCIPHERBLOB.XCoordinate));
            Log.d("ECCCIPHERBLOB.Y",
                    byte2hex(eCCCIPHERBLOB.YCoordinate));
            Log.d("ECCCIPHERBLOB.HASH",
                    byte2hex(eCCCIPHERBLOB.HASH));
            Log.d("ECCCIPHERBLOB.CipherLen",
                    Long.toHexString(eCCCIPHERBLOB.CipherLen));
            Log.d("ECCCIPHERBLOB.Cipher",
                    byte2hex(eCCCIPHERBLOB.Cipher));
            return ret;
        } else {
            ret = -1;
            return ret;
        }
    }

    public static long RSAPublicEncrypt(long hDev, String algName, RSAPUBLICKEYBLOB rsaPubKey, byte[] in, int inLen, byte[] out, long[] outLen) throws DeviceException {
        long ret = 0;
        // Runs the external RSA public-key operation only for RSA, writing the output to out and
        // its length to outLen[0]; other names return -1.
        if ("RSA".equals(algName)) {
            ret = smartapi.SKF_ExtRSAPubKeyOperation(hDev, rsaPubKey, in,
                    inLen, out, outLen);
            Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(ret));
            return ret;
        } else {
            ret = -1;
            return ret;
        }
    }

    public static long ECCPrivateDecrypt(long hDev, ECCCIPHERBLOB eCCCIPHERBLOB, byte[] out,
                                         long[] outLen) throws DeviceException {
        long ret = 0;
        // Logs the ciphertext fields in hex, then decrypts with 1 as the second argument. The
        // plaintext goes to out and its length to outLen[0]; the status is returned without
        // throwing.
        Log.d("ECCCIPHERBLOB.X", byte2hex(eCCCIPHERBLOB.XCoordinate));
        Log.d("ECCCIPHERBLOB.Y", byte2hex(eCCCIPHERBLOB.YCoordinate));
        Log.d("ECCCIPHERBLOB.HASH", byte2hex(eCCCIPHERBLOB.HASH));
        Log.d("ECCCIPHERBLOB.CipherLen", Long.toHexString(eCCCIPHERBLOB.CipherLen));
        Log.d("ECCCIPHERBLOB.Cipher", byte2hex(eCCCIPHERBLOB.Cipher));
        ret = smartapi.SKF_PrvKeyDecrypt(hDev, 1, eCCCIPHERBLOB, out, outLen);
        Log.d("smart--SKF_PrvKeyDecrypt", Long.toHexString(ret));
        return ret;
    }

    /**
     * RSA私钥解密
     *
     * @param hDev
     * @param in      待解密数据
     * @param inLen   待解密数据长度
     * @param out     解密后的明文
     * @param outLen  解密后明文长度
     * @return
     * @throws DeviceException
     */
    public static long RSAPrivateDecrypt(long hDev, byte[] in, long inLen, byte[] out, long[] outLen)
            throws DeviceException {
        long ret = 0;
        // Passes 1 as the second argument, as ECCPrivateDecrypt does, and returns the status
        // without throwing.
        ret = smartapi.SKF_RSADecrypt(hDev, 1, in, inLen, out, outLen);
        Log.d("smart--SKF_PrvKeyDecrypt", Long.toHexString(ret));
        return ret;
    }

    public static int EncryptData(int alg, byte[] sessionKey, int keylen, int mode, byte[] iv, int ivLen, byte[] in, int inLen,
                                  byte[] out, int[] outLen) throws DeviceException {
        return 0;
    }

    public static int DecryptData(int alg, byte[] sessionKey, int keylen, int mode, byte[] iv, int ivLen, byte[] in, int inLen,
                                  byte[] out, int[] outLen) throws DeviceException {
        return 0;
    }

    public static long SetSymmKey(long hDev, byte[] key, long alg, long[] phKey) {
        long ret = 0;
        // Loads raw key bytes as a symmetric key of algorithm alg; the handle in phKey[0] is what
        // SymCipherInit, SymCipherUpdate and SymCipherFinal take.
        ret = smartapi.SKF_SetSymmKey(hDev, key, alg, phKey);
        return ret;
    }

    public static long SymCipherInit(long phKey, long paddingType, byte[] iv, boolean type) {
        long ret = 0;
        // type true prepares encryption and false prepares decryption; the Update and Final calls
        // on that handle must get the same boolean. The IV is copied into the parameter's own IV
        // array, so iv has to fit in it.
        BLOCKCIPHERPARAM encryptParam = new BLOCKCIPHERPARAM();
        encryptParam.PaddingType = paddingType;//0,不填充；1，按照PKCS#5方式填充
        System.arraycopy(iv, 0, encryptParam.IV, 0, iv.length);
        encryptParam.IVLen = iv.length;
        if (type) {
            ret = smartapi.SKF_EncryptInit(phKey, encryptParam);
            Log.d("smart--SKF_EncryptInit", Long.toHexString(ret));
        } else {
            ret = smartapi.SKF_DecryptInit(phKey, encryptParam);
            Log.d("smart--SKF_EncryptInit", Long.toHexString(ret));
        }
        return ret;
    }

    public static long SymCipherUpdate(long phKey, byte[] in, long inLen, byte[] out, long[] outLen, boolean type) {
        // Processes one chunk in the direction chosen by type, writing output to out and its
        // length to outLen[0]; call it after SymCipherInit and before SymCipherFinal.
        long ret = 0;
        if (type) {
            ret = smartapi.SKF_EncryptUpdate(phKey, in, inLen, out, outLen);
            Log.d("smart--SKF_EncryptUpdate", Long.toHexString(ret));
            return ret;
        } else {
            ret = smartapi.SKF_DecryptUpdate(phKey, in, inLen, out, outLen);
            Log.d("smart--SKF_DecryptUpdate", Long.toHexString(ret));
            return ret;
        }
    }

    public static long SymCipherFinal(long phKey, byte[] out, long[] outLen, boolean type) {
        // Ends the operation in the direction chosen by type and writes any remaining output to
        // out, with its length in outLen[0].
        long ret = 0;
        if (type) {
            ret = smartapi.SKF_EncryptFinal(phKey, out, outLen);
            Log.d("smart--SKF_EncryptFinal", Long.toHexString(ret));
            return ret;
        } else {
            ret = smartapi.SKF_DecryptFinal(phKey, out, outLen);
            Log.d("smart--SKF_DecryptFinal", Long.toHexString(ret));
            return ret;
        }
    }

    private static String byte2hex(byte[] b) {
        // Emits two uppercase hex digits per byte, adding a leading zero for values under 16:
        // {0x0A, 0xFF} gives 0AFF.
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
        }
        return hs.toUpperCase();
    }

    /**
     * 导入签名证书或加密证书
     *
     * @param cntHandle
     * @param type      true,签名 false，加密
     * @param cert
     * @return
     */
    public static long ImportCertificate(long cntHandle, boolean type, byte[] cert) {
        long ret = 0;
        // type true imports a signing certificate and false an encryption certificate, matching
        // the choice in getCert; the whole array is sent.
        ret = smartapi.SKF_ImportCertificate(cntHandle, type, cert, cert.length);
        Log.d("smart--SKF_ImportCertificate", Long.toHexString(ret));
        return ret;
    }

    public static PublicKey rsa2publickey(RSAPUBLICKEYBLOB publickeyblob) {
        // 模数按无符号大整数解析
        BigInteger modules_int = new BigInteger(1, publickeyblob.Modulus);
        // The exponent is read as a signed big-endian number, unlike the little-endian length
        // fields, so bytes {0x00, 0x01, 0x00, 0x01} give 65537. A key-factory failure is printed,
        // and null is returned.
        BigInteger exponent_int = new BigInteger(publickeyblob.PublicExponent);
        RSAPublicKeySpec publickeyspec = new RSAPublicKeySpec(modules_int, exponent_int);
        try {
            KeyFactory keyFactoryRSA = KeyFactory.getInstance("RSA");
            return keyFactoryRSA.generatePublic(publickeyspec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 产生RSA密钥对
     *
     * @param hDev
     * @param length
     * @return
     */
    public static PublicKey GenRSAKeyPair(long hDev, long length) {
        long ret = 0;
        // Returns null on a device failure, and also when the returned blob cannot be turned into
        // a Java PublicKey.
        RSAPUBLICKEYBLOB rsaPubKey = new RSAPUBLICKEYBLOB();
        ret = smartapi.SKF_GenRSAKeyPair(hDev, length, rsaPubKey);
        Log.d("smart--SKF_GenRSAKeyPair", Long.toHexString(ret));
        if (ret != 0) {
            return null;
        }
        PublicKey publickey = rsa2publickey(rsaPubKey);
        return publickey;
    }

    /**
     * 产生SM2密钥对
     *
     * @param hDev
     * @param length
     * @return
     */
    public static byte[] GenECCKeyPair(long hDev, long length, long lAlgID) {
        long ret = 0;
        // Generates the pair with a fixed value as the second argument, then packs the public key
        // into 132 bytes: a 4-byte little-endian BitLen, then X at offset 4 and Y at offset 68, 64
        // bytes each. This is the layout Byte2ECCPublickeyBlob reads, so the result can go
        // unchanged to SM3DigestInit, EccPublicEncrypt or ImportECCKeyPair. Null means the device
        // call failed.
        ECCPUBLICKEYBLOB eccPubKey = new ECCPUBLICKEYBLOB();
        ret = smartapi.SKF_GenECCKeyPair(hDev, 0x00020100, eccPubKey);
        Log.d("smart--SKF_GenECCKeyPair", Long.toHexString(ret));
        if (ret != 0) {
            return null;
        }

        byte[] pubKey = new byte[132];
        byte[] keyLength = intToByte((int) eccPubKey.BitLen);
        System.arraycopy(keyLength, 0, pubKey, 0, 4);

        System.arraycopy(eccPubKey.XCoordinate, 0, pubKey, 4, 64);
        System.arraycopy(eccPubKey.YCoordinate, 0, pubKey, 68, 64);
        return pubKey;
    }

    public static long ImportWrappedRSAKeyPair(long containerHandle, long symAlgID, byte[] wrappedPrivateKey, byte[] symmetricalKey) {
        // Hands an already wrapped RSA private key and its wrapped symmetric key straight to the
        // device under symAlgID.
        long ret = 0;
        ret = smartapi.SKF_ImportRSAKeyPair(containerHandle, symAlgID, wrappedPrivateKey, wrappedPrivateKey.length, symmetricalKey, symmetricalKey.length);
        Log.d("smart--SKF_ImportCertificate", Long.toHexString(ret));
        return ret;
    }

    public static long ImportRSAKeyPair(long hApplication, long hContainer, byte[] privateKeyInfo) {
        long ret = 0;
        // Imports a PKCS#8 private key into hContainer by wrapping it for the device. The
        // container's signing public key protects a fresh 16-byte session key, and the session key
        // encrypts the key's DER bytes; both ciphertexts then go to SKF_ImportRSAKeyPair. Each
        // step returns its status at once on failure.
        PrivateKeyInfo pkInfo = PrivateKeyInfo.getInstance(privateKeyInfo);
        byte[] privateKeyDER = pkInfo.getPrivateKey().getDEREncoded();

        /*
         * 获取应用公钥
         */
        long[] pulPubicKeyLen = new long[2];
        // Two-call export: a null buffer gets the length, then the blob is read into an array of
        // exactly that size and parsed with Byte2RSAPublickeyBlob.
        ret = smartapi.SKF_ExportPublicKey(hContainer, true, null, pulPubicKeyLen);
        if (ret != 0) {
            return ret;
        }
        byte[] pbBlob = new byte[(int) pulPubicKeyLen[0]];
        ret = smartapi.SKF_ExportPublicKey(hContainer, true, pbBlob, pulPubicKeyLen);
        if (ret != 0) {
            return ret;
        }
        RSAPUBLICKEYBLOB[] rsap = new RSAPUBLICKEYBLOB[1];
        Byte2RSAPublickeyBlob(pbBlob, rsap);

        /*
         * 产生会话密钥
         */
        byte[] sessionKey = new byte[16];
        SecureRandom srdm = new SecureRandom();
        srdm.nextBytes(sessionKey);

        /*
         * 协商会话密钥
         */
        long[] pulEncryptedDataLen = new long[2];
        pulEncryptedDataLen[0] = 0;
        // Builds a kLen-byte block, where kLen is BitLen / 8 (256 for a 2048-bit key). Bytes 0 and
        // 1 are 0x00 and 0x02, followed by nonzero random filler, a 0x00 at kLen - 17 and the
        // session key in the last 16 bytes. The loop redraws any zero byte so the filler holds
        // none, and the fixed bytes are set after it.
        int kLen = (int) (rsap[0].BitLen / 8);
        byte[] v = new byte[kLen];
        for (int i = 0; i < kLen; i++) {
            do {
                v[i] = (byte) srdm.nextInt(256);
            } while (v[i] == 0);
        }
        v[0] = 0x00;
        v[1] = 0x02;
        v[kLen - 17] = 0x00;
        System.arraycopy(sessionKey, 0, v, kLen - 16, 16);

        // This first call passes sessionKey with a null output buffer and serves only to learn the
        // output length; the ciphertext itself comes from the second call, over the block v.
        ret = smartapi.SKF_ExtRSAPubKeyOperation(hApplication, rsap[0], sessionKey, sessionKey.length, null, pulEncryptedDataLen);
        Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }

        Log.e("smart--SKF_ExtRSAPubKeyOperation len is", Long.toHexString(pulEncryptedDataLen[0]));
        byte[] pbEncryptedKeyData = new byte[(int) pulEncryptedDataLen[0]];
        ret = smartapi.SKF_ExtRSAPubKeyOperation(hApplication, rsap[0], v, v.length, pbEncryptedKeyData, pulEncryptedDataLen);
        Log.e("smart--SKF_ExtRSAPubKeyOperation", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }

        /*
         * 导入会话密钥
         */
        long[] phKey = new long[2];
        // The session key is loaded under algorithm 1025, the same value that is given as the
        // symmetric algorithm to SKF_ImportRSAKeyPair below.
        ret = smartapi.SKF_SetSymmKey(hApplication, sessionKey, 1025, phKey);
        Log.e("smart--SKF_SetSymmKey", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }

        /*
         * 加密私钥
         */
        BLOCKCIPHERPARAM EncryptParam = new BLOCKCIPHERPARAM();
        // Padding type 1 is used with no IV set. The DER key is encrypted in one SKF_Encrypt call
        // into a 4096-byte buffer, and pulEncryptedLen[0] then gives the ciphertext length passed
        // to the import.
        EncryptParam.PaddingType = 1;
        ret = smartapi.SKF_EncryptInit(phKey[0], EncryptParam);
        Log.e("smart--SKF_EncryptInit", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }
        byte[] pbEncryptedData = new byte[4096];
        long[] pulEncryptedLen = new long[2];
        pulEncryptedLen[0] = 4096;
        ret = smartapi.SKF_Encrypt(phKey[0], privateKeyDER, privateKeyDER.length, pbEncryptedData, pulEncryptedLen);
        Log.e("smart--SKF_Encrypt", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }

        /*
         * 导入私钥
         */
        ret = smartapi.SKF_ImportRSAKeyPair(hContainer, 1025, pbEncryptedKeyData, pulEncryptedDataLen[0], pbEncryptedData, pulEncryptedLen[0]);
        Log.e("smart--SKF_ImportRSAKeyPair", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }
        return ret;
    }

    public static void Byte2RSAPublickeyBlob(byte[] pbBlob, RSAPUBLICKEYBLOB[] rsapublickeyblob) {
        // Parses a blob with AlgID at bytes 0-3, BitLen at 4-7, a 256-byte modulus at 8 and a
        // 4-byte exponent at 264, so pbBlob needs at least 268 bytes. The sizes are fixed whatever
        // BitLen says. The new blob is returned through rsapublickeyblob[0].
        rsapublickeyblob[0] = new RSAPUBLICKEYBLOB();

        rsapublickeyblob[0].AlgID = byteToInt(pbBlob);
        byte[] r_blob = new byte[4];
        System.arraycopy(pbBlob, 4, r_blob, 0, 4);
        rsapublickeyblob[0].BitLen = byteToInt(r_blob);

        rsapublickeyblob[0].Modulus = new byte[256];
        rsapublickeyblob[0].PublicExponent = new byte[4];
        System.arraycopy(pbBlob, 8, rsapublickeyblob[0].Modulus, 0, 256);
        System.arraycopy(pbBlob, 264, rsapublickeyblob[0].PublicExponent, 0, 4);
    }

    public static long ImportWrappedECCKeyPair(long containerHandle, long symAlgID, byte[] wrappedPrivateKey, byte[] cbEncryptedPriKey, byte[] pubKey) {
        // Splits the wrapped key into the cipher blob's fields: X at bytes 0-63, Y at 64-127, a
        // 32-byte HASH at 128-159, a little-endian CipherLen at 160-163 and that many ciphertext
        // bytes from 164. With CipherLen 16 the input must hold 180 bytes. pubKey uses the
        // 132-byte layout of Byte2ECCPublickeyBlob.
        ECCCIPHERBLOB eccCipher = new ECCCIPHERBLOB();
        eccCipher.XCoordinate = new byte[64];
        System.arraycopy(wrappedPrivateKey, 0, eccCipher.XCoordinate, 0, 64);

        eccCipher.YCoordinate = new byte[64];
        System.arraycopy(wrappedPrivateKey, 64, eccCipher.YCoordinate, 0, 64);

        eccCipher.HASH = new byte[32];
        System.arraycopy(wrappedPrivateKey, 128, eccCipher.HASH, 0, 32);

        byte[] t1 = new byte[4];
        System.arraycopy(wrappedPrivateKey, 160, t1, 0, 4);
        eccCipher.CipherLen = byteToInt(t1);

        eccCipher.Cipher = new byte[(int) eccCipher.CipherLen];
        System.arraycopy(wrappedPrivateKey, 164, eccCipher.Cipher, 0, (int) eccCipher.CipherLen);

        ECCPUBLICKEYBLOB eccPubKey = new ECCPUBLICKEYBLOB();
        Byte2ECCPublickeyBlob(pubKey, eccPubKey);

        // The envelope sent to the device packs version 1 and 128 bits with the caller's symmetric
        // algorithm, the already encrypted private key, the public key and the cipher blob.
        ENVELOPEDKEYBLOB enveloped = new ENVELOPEDKEYBLOB();
        enveloped.Version = 1;
        enveloped.ulSymmAlgID = symAlgID;
        enveloped.ulBits = 128;
        enveloped.cbEncryptedPriKey = cbEncryptedPriKey;
        enveloped.PubKey = eccPubKey;
        enveloped.ECCCipherBlob = eccCipher;

        long ret = smartapi.SKF_ImportECCKeyPair(containerHandle, enveloped);
        Log.d("smart--SKF_ImportECCKeyPair", Long.toHexString(ret));
        return ret;
    }

    public static long ImportECCKeyPair(long hApplication, long hContainer, byte[] pbPubicKey, byte[] pbPrivateKey) {
        // Imports an SM2 key pair into hContainer. A fresh 16-byte session key is encrypted to the
        // container's signing public key, loaded as a symmetric key under algorithm 1025, and used
        // to encrypt the private key. The envelope then carries the encrypted key, pbPubicKey and
        // the session key's cipher blob.
        long ret = 0;
        // 读取容器的签名公钥，用于加密会话密钥
        long[] pulPubicKeyLen = new long[2];
        // Same two-call export of the signing public key as in ImportRSAKeyPair, parsed here as a
        // 132-byte ECC blob.
        ret = smartapi.SKF_ExportPublicKey(hContainer, true, null, pulPubicKeyLen);
        if (ret != 0) {
            return ret;
        }
        byte[] pbBlob = new byte[(int) pulPubicKeyLen[0]];
        ret = smartapi.SKF_ExportPublicKey(hContainer, true, pbBlob, pulPubicKeyLen);
        if (ret != 0) {
            return ret;
        }
        ECCPUBLICKEYBLOB eccPubKey = new ECCPUBLICKEYBLOB();
        Byte2ECCPublickeyBlob(pbBlob, eccPubKey);

        byte[] sessionKey = new byte[16];
        SecureRandom srdm = new SecureRandom();
        srdm.nextBytes(sessionKey);
        ECCCIPHERBLOB eCCCIPHERBLOB = new ECCCIPHERBLOB();
        ret = smartapi.SKF_ExtECCEncrypt(hApplication, eccPubKey, sessionKey, sessionKey.length, eCCCIPHERBLOB);
        Log.e("smart--SKF_ExtECCEncrypt", Long.toHexString(ret));
        /**
         *导入会话密钥
         */
        long[] phKey = new long[2];
        ret = smartapi.SKF_SetSymmKey(hApplication, sessionKey, 1025, phKey);
        Log.e("smart--SKF_SetSymmKey", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }

        /*
         *加密私钥
         */
        BLOCKCIPHERPARAM EncryptParam = new BLOCKCIPHERPARAM();
        EncryptParam.PaddingType = 1;
        ret = smartapi.SKF_EncryptInit(phKey[0], EncryptParam);
        Log.e("smart--SKF_EncryptInit", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }

        // pbPrivateKey is read as a 4-byte little-endian BitLen followed by 64 key bytes, the same
        // shape as the public blob's header and first coordinate. Only those 64 bytes are
        // encrypted, into a 1024-byte buffer.
        byte[] pbEncryptedData = new byte[1024];
        long[] pulEncryptedLen = new long[2];
        pulEncryptedLen[0] = 1024;
        ECCPRIVATEKEYBLOB eccPriKey = new ECCPRIVATEKEYBLOB();
        eccPriKey.BitLen = byteToInt(pbPrivateKey);
        eccPriKey.PrivateKey = new byte[64];
        System.arraycopy(pbPrivateKey, 4, eccPriKey.PrivateKey, 0, 64);

        /*
         * 加密SM2私钥
         */
        ret = smartapi.SKF_Encrypt(phKey[0], eccPriKey.PrivateKey, eccPriKey.PrivateKey.length, pbEncryptedData, pulEncryptedLen);
        Log.e("smart--SKF_Encrypt", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }

        /**
         * 导入私钥
         */
        ECCPUBLICKEYBLOB eccPublicKeyBlog = new ECCPUBLICKEYBLOB();
        Byte2ECCPublickeyBlob(pbPubicKey, eccPublicKeyBlog);

        ENVELOPEDKEYBLOB enveloped = new ENVELOPEDKEYBLOB();
        enveloped.Version = 1;
        enveloped.ulSymmAlgID = 1025;
        enveloped.ulBits = 128;
        // Only the ciphertext length reported by SKF_Encrypt is copied into the envelope, not the
        // whole 1024-byte buffer.
        enveloped.cbEncryptedPriKey = new byte[(int) pulEncryptedLen[0]];
        System.arraycopy(pbEncryptedData, 0, enveloped.cbEncryptedPriKey, 0, (int) pulEncryptedLen[0]);
        enveloped.PubKey = eccPublicKeyBlog;
        enveloped.ECCCipherBlob = eCCCIPHERBLOB;

        ret = smartapi.SKF_ImportECCKeyPair(hContainer, enveloped);
        Log.d("smart--SKF_ImportECCKeyPair", Long.toHexString(ret));

        return ret;
    }

    public static void Byte2ECCPublickeyBlob(byte[] pbsm2publickey, ECCPUBLICKEYBLOB eCCPUBLICKEYBLOB) {
        // Reads the 132-byte layout that GenECCKeyPair writes: BitLen as 4 little-endian bytes,
        // then a 64-byte X at offset 4 and a 64-byte Y at offset 68. The coordinate sizes are
        // fixed whatever BitLen says, so the input must hold at least 132 bytes.
        byte[] length = new byte[4];
        System.arraycopy(pbsm2publickey, 0, length, 0, 4);
        eCCPUBLICKEYBLOB.BitLen = byteToInt(length);
        int byteLength = (int) eCCPUBLICKEYBLOB.BitLen / 8;
        eCCPUBLICKEYBLOB.XCoordinate = new byte[64];
        eCCPUBLICKEYBLOB.YCoordinate = new byte[64];
        System.arraycopy(pbsm2publickey, 4, eCCPUBLICKEYBLOB.XCoordinate, 0, 64);
        System.arraycopy(pbsm2publickey, 68, eCCPUBLICKEYBLOB.YCoordinate, 0, 64);
    }

    /**
     * 创建keyobj文件中的容器
     *
     * @param applictiondHandle 应用的句柄
     * @param cntName           容器的名字
     * @param cntHandle         容器的句柄
     * @return
     */
    public static long CreateContainer(long applictiondHandle, String cntName, long[] cntHandle) {
        long ret = 0;
        // Creates a named container and writes its handle to cntHandle[0], the same slot
        // openContainer fills.
        byte[] cname = cntName.getBytes();
        ret = smartapi.SKF_CreateContainer(applictiondHandle, cname, cntHandle);
        Log.d("smart--SKF_CreateContainer", Long.toHexString(ret));
        return ret;
    }

    /**
     * 删除容器
     *
     * @param applictiondHandle 应用的句柄
     * @param cntName           容器的名字
     * @return
     */
    public static long DeleteContainer(long applictiondHandle, String cntName) {
        long ret = 0;
        // Returns the API status for the named container; nothing is thrown on failure.
        byte[] cname = cntName.getBytes();
        ret = smartapi.SKF_DeleteContainer(applictiondHandle, cname);
        Log.d("smart--SKF_DeleteContainer", Long.toHexString(ret));
        return ret;
    }

    public static long initPassword(long appHandle, byte[] r, String pin) {
        // Derives the administrator PIN from r exactly as Format does. SHA-1 gives 20 bytes,
        // Base64 turns them into 28 characters ending in one '=', and the last six characters are
        // the PIN. The same r used in Format therefore reproduces the PIN set there.
        SHA1Digest sha1Digest = new SHA1Digest();
        sha1Digest.update(r, 0, r.length);
        byte[] out = new byte[sha1Digest.getDigestSize()];
        sha1Digest.doFinal(out, 0);

        byte[] md1 = Base64.encode(out);
        byte[] userPin = new byte[6];
        System.arraycopy(md1, md1.length - userPin.length, userPin, 0, userPin.length);

        long[] retry = new long[1];

        /*
         * 验证管理员密码
         */
        long ret = smartapi.SKF_VerifyPIN(appHandle, 0, userPin, retry);
        if(ret != 0){
            return ret;
        }

        /*
         * 解锁密码
         */
        byte[] newPin = pin.getBytes();
        ret = smartapi.SKF_UnblockPIN(appHandle, userPin, newPin, retry);
        if(ret != 0){
            return ret;
        }

        return ret;
    }

    public static long Format(long dev, byte[] appName, long[] phApplication,
                              String confirmpin, byte[] r, long algid) {
        // Deletes and recreates the application appName. r yields two secrets: the first 16 Base64
        // characters of SHA-1(r) become the device authentication key, and the last 6 the new
        // administrator PIN that initPassword also derives. The steps run in order, and each
        // failure returns its status: device random, key load under algid, unpadded encryption,
        // device authentication, deletion, then creation.
        SHA1Digest sha1Digest = new SHA1Digest();
        sha1Digest.update(r, 0, r.length);
        byte[] out = new byte[sha1Digest.getDigestSize()];
        sha1Digest.doFinal(out, 0);

        byte[] md1 = Base64.encode(out);
        byte[] muti_admin_pin = new byte[6];
        System.arraycopy(md1, md1.length - muti_admin_pin.length, muti_admin_pin, 0, muti_admin_pin.length);
        byte[] muti_admin_key = new byte[16];
        System.arraycopy(md1, 0, muti_admin_key, 0, muti_admin_key.length);
        byte[] pbRandom = new byte[16];

        long ret = 0;
        long[] phKey = new long[2];
        BLOCKCIPHERPARAM EncryptParam = new BLOCKCIPHERPARAM();
        byte[] pbEncryptedData = new byte[16];
        long[] pulEncryptedLen = new long[2];
        pulEncryptedLen[0] = 16;

        // Eight random bytes from the device go into the 16-byte buffer; all 16 bytes are then
        // encrypted with padding type 0 and the result is sent to SKF_DevAuth.
        ret = smartapi.SKF_GenRandom(dev, pbRandom, 8);
        Log.e("smart--SKF_GenRandom", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }
        ret = smartapi.SKF_SetSymmKey(dev, muti_admin_key, algid, phKey);
        Log.e("smart--SKF_SetSymmKey", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }
        EncryptParam.PaddingType = 0;
        ret = smartapi.SKF_EncryptInit(phKey[0], EncryptParam);
        Log.e("smart--SKF_EncryptInit", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }
        ret = smartapi.SKF_Encrypt(phKey[0], pbRandom, 16, pbEncryptedData, pulEncryptedLen);
        Log.e("smart--SKF_Encrypt", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }
        ret = smartapi.SKF_DevAuth(dev, pbEncryptedData, pulEncryptedLen[0]);
        Log.e("smart--SKF_DevAuth", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }
        // Any deletion failure ends Format before a new application is created.
        ret = smartapi.SKF_DeleteApplication(dev, appName);
        Log.e("smart--SKF_DeleteApplication", Long.toHexString(ret));
        if (ret != 0) {
            return ret;
        }
        // The new application gets the derived administrator PIN and a fixed default user PIN; its
        // handle goes to phApplication[0].
        byte[] defaultpin = "123456".getBytes();
        long ret2 = smartapi.SKF_CreateApplication(dev, appName, muti_admin_pin,
                6, defaultpin, 10, 16, phApplication);
        Log.e("smart--SKF_CreateApplication", Long.toHexString(ret2));
        if (ret2 != 0) {
            return ret2;
        }
        return ret2;
    }


}
