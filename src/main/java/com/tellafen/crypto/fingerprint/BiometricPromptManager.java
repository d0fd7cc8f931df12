/*
 * Picks a fingerprint authentication implementation by API level and exposes device capability
 * checks. authenticate(callback) starts authentication and then blocks the calling thread on a
 * lock until ContinueLoop is called. It then turns the static code and msg into either a normal
 * return or a LoginException. ContinueLoop must come from a different thread, and code and msg
 * must be set before it for authenticate to see them.
 */
package com.tellafen.crypto.fingerprint;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.NonNull;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;

/**
 * 生物识别管理类。<br/><br/>
 * API 28 及以上使用 BiometricPromptApi28 实现，API 23 及以上使用 BiometricPromptApi23 实现。<br/><br/>
 * <p>
 * @see IBiometricPromptImpl
 */
public class BiometricPromptManager {
    private static final String TAG = "BiometricPromptManager";

    private Activity mActivity;
    private IBiometricPromptImpl mImpl;
    /**
     * Monitor guarding mDone. startWait waits on it and ContinueLoop notifies it.
     */
    private Object object = new Object();// 引入线程锁
    private boolean mDone;// guarded by object

    /**
     * Static, so the result is shared by every manager instance. authenticate reads code and msg
     * after it is woken, and code 0 means success.
     */
    public static String msg = "";

    public static int code;

    public static BiometricPromptManager from(Activity activity) {
        return new BiometricPromptManager(activity);
    }

    public BiometricPromptManager(Activity activity) {
        mActivity = activity;
        // Below API 23 no implementation is chosen and mImpl stays null. Callers should check
        // isBiometricPromptEnable before authenticating.
        if (isAboveApi28()) {
            mImpl = new BiometricPromptApi28(activity);
        } else if (isAboveApi23()) {
            mImpl = new BiometricPromptApi23(activity);
        }
    }

    /**
     * 是否是28及以上
     */
    private boolean isAboveApi28() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * 是否是23及以上
     */
    private boolean isAboveApi23() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public void authenticate(@NonNull OnBiometricIdentifyCallback callback) throws LoginException, ConnectionException {
        synchronized (object) {
            // Cleared before starting, so a completion left over from an earlier run cannot end
            // this wait early.
            mDone = false;
        }
        // A fresh CancellationSignal is created and not kept, so this overload cannot be cancelled
        // by the caller.
        mImpl.authenticate(new CancellationSignal(), callback);
        // 同步等待认证结果
        startWait();
        synchronized (object) {
            // mDone can still be false here only if startWait returned because of an interrupt.
            if (!mDone) {
                throw new LoginException();
            }
        }
        // Code 0 returns normally. Every other value, 5 included, throws a LoginException carrying
        // msg.
        if (code == 0) {
            return;
        } else if (code == 5) {
            LoginException e = new LoginException();
            e.setDetailMessage(msg);
            throw e;
        } else {
            LoginException e = new LoginException();
            e.setDetailMessage(msg);
            throw e;
        }
    }

    // 添加线程锁进行等待
    public void startWait() {
        // Returns once ContinueLoop has run, or on interrupt. An interrupt is printed and the
        // interrupt status restored, and authenticate then fails.
        synchronized (object) {
            try {
                // Re-checking mDone in a loop handles spurious wake-ups and the case where
                // ContinueLoop ran before the wait began.
                while (!mDone) {
                    object.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    // 添加继续执行函数
    public void ContinueLoop() {
        // notify wakes one waiting thread.
        synchronized (object) {
            mDone = true;
            object.notify();
        }
    }

    /**
     * 认证，可通过 CancellationSignal 取消
     */
    public void authenticate(@NonNull CancellationSignal cancel, @NonNull OnBiometricIdentifyCallback callback) throws LoginException, ConnectionException {
        // Passes straight to the implementation without blocking or reading code and msg; results
        // arrive only through the callback.
        mImpl.authenticate(cancel, callback);
    }

    /**
     * 判断是否已经录入了指纹信息
     */
    public boolean hasEnrolledFingerprints() {
        // On API 28 and above the check asks FingerprintManager directly; below 23 it is always
        // false.
        if (isAboveApi28()) {
            FingerprintManager fingerprintManager = mActivity.getSystemService(FingerprintManager.class);
            return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        } else if (isAboveApi23()) {
            // The cast holds because on API 23 to 27 the constructor always stores a
            // BiometricPromptApi23.
            return ((BiometricPromptApi23) mImpl).hasEnrolledFingerprints();
        } else {
            return false;
        }
    }

    /**
     * 判断是否支持指纹识别
     */
    public boolean isHardwareDetected() {
        if (isAboveApi28()) {
            FingerprintManager fingerprintManager = mActivity.getSystemService(FingerprintManager.class);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        } else if (isAboveApi23()) {
            return ((BiometricPromptApi23) mImpl).isHardwareDetected();
        } else {
            return false;
        }
    }

    /**
     * 判断是否安全
     */
    public boolean isKeyguardSecure() {
        KeyguardManager keyguardManager = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardSecure()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断是否支持指纹
     */
    public boolean isBiometricPromptEnable() {
        // Short-circuit order matters: the API level is tested first, so the BiometricPromptApi23
        // casts in the later checks are reached only on API 23 or above.
        return isAboveApi23() && isHardwareDetected() && hasEnrolledFingerprints() && isKeyguardSecure();
    }

    public interface OnBiometricIdentifyCallback {
        /**
         * 验证成功的回调
         */
        void onSucceeded() throws Exception;

        /**
         * 验证失败的回调
         */
        void onFailed();

        /**
         * 验证错误的回调
         */
        void onError(int errMsgId, String errString);

        /**
         * 使用密码登录的回调
         */
        void onUsePassword() throws LoginException, ConnectionException;

        /**
         * 取消的回调
         */
        void onCancel() throws LoginException;

        /**
         * 更新状态
         */
        void setStatus(String status, int type);
    }
}
