/*
 * Logs a caught exception as an error under the given provider name. The argument's compile-time
 * type picks the overload, and only the PKCS11Exception overload adds the numeric error code to
 * the message.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.util.LogUtil;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class Pkcs11Util {
    public static void logError(String providerName, PKCS11Exception e) {
        LogUtil.error(providerName, "catch PKCS11Exception code=" + e.getErrorCode() + ",message=" + e.getMessage());
    }

    public static void logError(String providerName, TokenException e) {
        LogUtil.error(providerName, "catch TokenException message=" + e.getMessage());
    }

    public static void logError(String providerName, Exception e) {
        LogUtil.error(providerName, "catch Exception message=" + e.getMessage());
    }
}
