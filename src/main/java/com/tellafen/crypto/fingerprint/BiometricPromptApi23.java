/*
 * Runs one fingerprint scan on the pre-28 fingerprint service while a custom dialog mirrors its
 * progress. authenticate first shows the dialog, then starts the scan with the caller's
 * CancellationSignal, which is cancelled when the dialog goes away. Scan results move the dialog
 * between its states and are forwarded to the shared identify callback. The dialog's buttons
 * dismiss it and hand control to the callback's password or cancel path.
 */
package com.tellafen.crypto.fingerprint;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

/**
 * Fingerprint login for API 23 to 27: FingerprintManager does the scan and BiometricPromptDialog
 * shows its state, with a password-login and a cancel button.
 */
public class BiometricPromptApi23 implements IBiometricPromptImpl {

    private Activity mActivity;

    private FingerprintManager mFingerprintManager;

    public BiometricPromptApi23(Activity activity) {
        mActivity = activity;
        // This may be null on devices without the fingerprint service, which is why both checks at
        // the end test for null first.
        mFingerprintManager = activity.getSystemService(FingerprintManager.class);
    }

    @Override
    public void authenticate(@NonNull final CancellationSignal cancel,
                             @NonNull final BiometricPromptManager.OnBiometricIdentifyCallback callback) {
        final BiometricPromptDialog dialog = BiometricPromptDialog.newInstance(mActivity);
        dialog.setOnBiometricPromptDialogActionCallback(new BiometricPromptDialog.OnBiometricPromptDialogActionCallback() {
            @Override
            public void onDialogDismiss() {
                // Dismissal by any route, including the two buttons below, stops the running scan.
                // The check avoids cancelling a signal that is already cancelled.
                if (!cancel.isCanceled()) {
                    cancel.cancel();
                }
            }

            @Override
            public void onUsePassword() throws LoginException, ConnectionException {
                dialog.dismiss();
                callback.onUsePassword();
            }

            @Override
            public void onCancel() throws LoginException {
                dialog.dismiss();
                callback.onCancel();
            }
        });
        dialog.show(mActivity.getFragmentManager(), "BiometricPromptApi23");

        // No crypto object is passed, so the scan only confirms an enrolled finger and unlocks no
        // key. Flags are 0, and the null handler leaves callback delivery to the manager's
        // default.
        mFingerprintManager.authenticate(null, cancel, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                dialog.setState(BiometricPromptDialog.STATE_ERROR);
                callback.onError(errorCode, String.valueOf(errString));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                dialog.setState(BiometricPromptDialog.STATE_NORMAL, String.valueOf(helpString));
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.setState(BiometricPromptDialog.STATE_SUCCEED);
                // An exception thrown by the success handler is reported as error code -1 with its
                // message. A failing step after a good scan therefore still reaches the caller as
                // an error.
                try {
                    callback.onSucceeded();
                } catch (Exception e) {
                    callback.onError(-1, e.getMessage());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                dialog.setState(BiometricPromptDialog.STATE_FAILED);
                callback.onFailed();
            }
        }, null);
    }

    public boolean hasEnrolledFingerprints() {
        return mFingerprintManager != null && mFingerprintManager.hasEnrolledFingerprints();
    }

    public boolean isHardwareDetected() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected();
    }
}
