// Stand-in for the LongMai mToken "SOF" SDK device interface (com.longmai.security.plugin.SOF_DeviceLib):
// one in-memory mToken (com.zf.softtoken.SoftToken "longmai") reached through the named driver; status codes
// as the mToken reports them (0 success, otherwise read SOF_GetLastError()).
package com.longmai.security.plugin;

import android.content.Context;

import com.zf.softtoken.Soft;
import com.zf.softtoken.SoftToken;

import java.util.Arrays;
import java.util.List;

public class SOF_DeviceLib {
    static final int OK = 0;
    static final int ERR_NOT_CONNECTED = -3;
    static final int ERR_NO_DEVICE = -5;
    static final int ERR_SECURITY = 0x6982;
    static final int ERR_LOCKED = 0x6983;
    static final int ERR_PIN = 0x63C0;
    static final int ERR_DATA = 0x6A80;
    static final int ERR_NOT_FOUND = 0x6A88;
    static final int ERR_EXISTS = 0x6A89;
    static final int ERR_NO_APP = 0x6A8B;
    static final int ERR_NO_FILE = 0x6A93;
    static final int ERR_CONTAINER_EXISTS = 0x6E02;

    private static String driver;
    static boolean connected;
    static int lastError;

    static SoftToken token() {
        return SoftToken.of("longmai");
    }

    static int fail(int code) {
        lastError = code;
        return code;
    }

    static String deviceName() {
        return "mToken " + token().serial;
    }

    public static int SOF_LoadLibrary(Context context, String type, String name, String driverClass, String extra, String[] args) {
        driver = driverClass;
        return OK;
    }

    public static int SOF_EnumDevices(Context context, List<String> out) {
        if (driver == null) {
            return fail(ERR_NO_DEVICE);
        }
        out.add(deviceName());
        return OK;
    }

    public static int SOF_Connect(String devName, String authCode) {
        if (driver == null || !deviceName().equals(devName)) {
            return fail(ERR_NO_DEVICE);
        }
        connected = true;
        return OK;
    }

    public static int SOF_Disconnect() {
        connected = false;
        token().authenticated = false;
        for (SoftToken.App a : token().apps.values()) {
            a.logout();
        }
        return OK;
    }

    public static int SOF_GetLastError() {
        return lastError;
    }

    public static int SOF_GetDeviceInfo(byte[] label, byte[] serial, int[] version) {
        if (!connected) {
            return fail(ERR_NOT_CONNECTED);
        }
        Arrays.fill(label, (byte) 0);
        Arrays.fill(serial, (byte) 0);
        byte[] s = token().serial.getBytes();
        System.arraycopy(token().label, 0, label, 0, Math.min(label.length, token().label.length));
        System.arraycopy(s, 0, serial, 0, Math.min(serial.length, s.length));
        version[0] = 0x0100;
        return OK;
    }

    public static SOF_AppLib SOF_GetInstance(String appName) {
        if (!connected) {
            fail(ERR_NOT_CONNECTED);
            return null;
        }
        SoftToken.App a = token().apps.get(appName);
        if (a == null) {
            fail(ERR_NO_APP);
            return null;
        }
        return new SOF_AppLib(a);
    }

    public static int SOF_GenRandom(int len, byte[] out) {
        if (!connected) {
            return fail(ERR_NOT_CONNECTED);
        }
        System.arraycopy(Soft.random(len), 0, out, 0, len);
        return OK;
    }

    public static int SOF_DeviceAuth(byte[] key) {
        if (!connected) {
            return fail(ERR_NOT_CONNECTED);
        }
        token().authenticated = Arrays.equals(key, token().authKey);
        return token().authenticated ? OK : fail(ERR_SECURITY);
    }

    public static int SOF_EnumApplication(List<String> out) {
        if (!connected) {
            return fail(ERR_NOT_CONNECTED);
        }
        out.addAll(token().apps.keySet());
        return OK;
    }

    public static int SOF_DeleteApplication(String name) {
        if (!connected) {
            return fail(ERR_NOT_CONNECTED);
        }
        if (!token().authenticated) {
            return fail(ERR_SECURITY);
        }
        return token().apps.remove(name) == null ? fail(ERR_NO_APP) : OK;
    }

    public static int SOF_SetLabel(byte[] label) {
        if (!connected) {
            return fail(ERR_NOT_CONNECTED);
        }
        if (!token().authenticated) {
            return fail(ERR_SECURITY);
        }
        token().label = label.clone();
        return OK;
    }

    public static int SOF_CreateApplication(String app, String adminPin, int adminRetry, String userPin, int userRetry, int rights) {
        if (!connected) {
            return fail(ERR_NOT_CONNECTED);
        }
        if (!token().authenticated) {
            return fail(ERR_SECURITY);
        }
        return token().createApp(app, adminPin, adminRetry, userPin, userRetry) == null ? fail(ERR_EXISTS) : OK;
    }
}
