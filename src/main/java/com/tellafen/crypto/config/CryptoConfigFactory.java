/*
 * Abstract source of CryptoConfig objects, built from a stream, a file path or an assistor, with
 * one shared instance per process. getInstance fills the static field through ObjectFactory on its
 * first call and returns that same object afterwards, wrapping any creation failure in
 * CryptoException. The path overload opens a FileInputStream and hands it to the stream overload,
 * so subclasses implement only the stream and assistor forms.
 */
package com.tellafen.crypto.config;

import android.content.Context;

import com.tellafen.crypto.ObjectFactory;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class CryptoConfigFactory {

    /**
     * Cached instance returned by getInstance; it stays null until a creation succeeds, so a
     * failed attempt is tried again on the next call.
     */
    private static CryptoConfigFactory factory;

    public abstract CryptoConfig create(Context context, InputStream in) throws CryptoConfigException;

    public CryptoConfig create(Context context, String cryptoConfigFile) throws FileNotFoundException, CryptoConfigException {
        // A missing file raises FileNotFoundException here, before any subclass code runs.
        return this.create(context, new FileInputStream(cryptoConfigFile));
    }

    public abstract CryptoConfig createFromAssistor(Context context) throws CryptoConfigException;

    public abstract CryptoConfig createFromAssistor(Context context, CryptoConfigListener listener, VersionChecker versionChecker) throws CryptoConfigException,VersionCheckException,PendingException;

    public static CryptoConfigFactory getInstance(Context context) throws CryptoException {
        if (factory == null) {
            try {
                factory = ObjectFactory.getInstance(context).createCryptoConfigFactory();
            } catch (Exception e) {
                throw new CryptoException("创建ProviderManager失败: " + e.getMessage());
            }
        }
        return factory;
    }
}
