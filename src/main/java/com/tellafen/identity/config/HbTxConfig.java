package com.tellafen.identity.config;

/**
 * Settings of the interface envelope: the mac algorithm named in codeType and the charset of the url-encoding.
 */
public class HbTxConfig {
    /**
     * Static and not final, so a change here holds for every later reader in the process.
     */
    public static String codeType = "SHA256";
    public static String inputCharset = "utf-8";
}
