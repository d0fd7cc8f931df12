/*
 * Builds a new system biometric prompt for each authenticate call and forwards its outcomes to the
 * shared identify callback. The caller's CancellationSignal goes to the system, which owns the
 * prompt's UI, so no custom dialog is involved.
 */
package com.tellafen.crypto.fingerprint;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

/**
 * Fingerprint login from API 28 on, through the system BiometricPrompt; its negative button
 * switches to password login.
 */
public class BiometricPromptApi28 implements IBiometricPromptImpl {

    private Activity mActivity;

    public BiometricPromptApi28(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void authenticate(@NonNull CancellationSignal cancel,
                             @NonNull final BiometricPromptManager.OnBiometricIdentifyCallback callback) {
        BiometricPrompt prompt = new BiometricPrompt.Builder(mActivity)
                .setTitle("指纹验证")
                .setSubtitle("验证指纹以继续")
                .setNegativeButton("密码登录", mActivity.getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The click listener cannot throw checked exceptions, so login and
                        // connection failures from the password path are only printed and not
                        // passed on.
                        try {
                            callback.onUsePassword();
                        } catch (LoginException e) {
                            e.printStackTrace();
                        } catch (ConnectionException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .build();

        prompt.authenticate(cancel, mActivity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onError(errorCode, String.valueOf(errString));
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // As on the older API, an exception from the success handler is reported through
                // onError with code -1 and the exception's message.
                try {
                    callback.onSucceeded();
                } catch (Exception e) {
                    callback.onError(-1, e.getMessage());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFailed();
            }
        });
    }
}
