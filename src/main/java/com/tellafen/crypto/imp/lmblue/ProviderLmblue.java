package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.imp.lmkj.ProviderLmkj;

/**
 * Uses the ProviderLmkj behaviour with the lmblue configuration.
 */
public class ProviderLmblue extends ProviderLmkj {

    public ProviderLmblue(ProviderConfigLmblue config) {
        super(config);
    }
}
