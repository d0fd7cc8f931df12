/*
 * Contract each API-level implementation fulfils: start authentication with a cancellation signal
 * and report the outcome through the manager's callback.
 */
package com.tellafen.crypto.fingerprint;

import android.os.CancellationSignal;
import android.support.annotation.NonNull;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

interface IBiometricPromptImpl {
    /**
     * 认证
     */
    void authenticate(@NonNull CancellationSignal cancel, @NonNull BiometricPromptManager.OnBiometricIdentifyCallback callback) throws LoginException, ConnectionException;
}
