/*
 * Returns a device identifier and caches it in a static field once it is non-null. It uses the
 * telephony device ID when it can be read; otherwise it uses a name-based (MD5) UUID built from
 * the UTF-8 bytes of ANDROID_ID.
 */
package com.tellafen.crypto.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class SysInfo {
    private static String deviceId = null;

    /**
     * 获取设备IMEI，如果不能获取，则返回由ANDROID_ID生成的UUID
     *
     */

    public static String getDeviceId(Context ctx) {
        if (deviceId != null)
            return deviceId;

        try {
            deviceId = ((TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            // A missing phone-state permission lands here and moves the lookup on to the
            // ANDROID_ID fallback.
            deviceId = null;
        }
        if (deviceId != null)
            return deviceId;

        String android_id = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            // The UUID depends only on the ANDROID_ID bytes, so the same ANDROID_ID always yields
            // the same string. If encoding fails, the method returns null and the next call tries
            // again.
            deviceId = UUID.nameUUIDFromBytes(android_id.getBytes("utf8"))
                    .toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return deviceId;
    }


}
