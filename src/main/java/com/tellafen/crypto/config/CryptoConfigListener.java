/*
 * Hooks for a missing, unparsable or outdated config, each answering with one of the RESULT codes.
 */
package com.tellafen.crypto.config;

import android.content.Context;

public interface CryptoConfigListener {
    int RESULT_UNRESOLVED = 0;
    int RESULT_RESOLVED = 1;
    int RESULT_PENDING = 2;

    int onNotFoundConfig(Context context);

    int onConfigParseError(Context context);

    int onVersionCheckFailed(Context context);
}
