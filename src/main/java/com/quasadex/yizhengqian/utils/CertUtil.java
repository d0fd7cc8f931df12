/*
 * Hands out the SDK's ProviderManager, ready for listing devices and certificates.
 */
package com.quasadex.yizhengqian.utils;

import android.content.Context;

import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.exception.CryptoException;

import java.io.IOException;

/**
 * 证书 SDK 的入口
 */
public class CertUtil {

    /** 随应用发布的设备配置 */
    private static final String CONFIG = "crypto.xml";

    /**
     * ProviderManager：首次取得时按 assets 中的配置加入设备提供者并初始化
     */
    public static ProviderManager getProviderManager(Context context) throws CryptoException, IOException {
        ProviderManager providerManager = ProviderManager.Factory.getInstance(context);
        // Providers are loaded from the crypto.xml asset only while the manager has none, so later
        // calls skip loading; initialize() still runs on every call.
        if (providerManager.getProviders().isEmpty()) {
            providerManager.addProvidersFromLocal(context, CONFIG);
        }
        providerManager.initialize();
        return providerManager;
    }
}
