/*
 * Provides the UltraSec container on top of ContainerBase, tied to the parent device passed at
 * construction. Every operation body here is empty: mutators return without effect or exception,
 * lookups and factories return null, and array-returning methods return zero-length arrays.
 * Callers get no signer, crypter, certificate or type string from it, so they must handle null
 * results.
 */
package com.tellafen.crypto.imp.ultrasec;

import android.content.Context;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.ContainerBase;

/**
 * 大数宝容器接口实现
 *
 */
public class ContainerUltraSec extends ContainerBase {
    /**
     * 大数宝容器接口实现
     *
     * @param dev 父设备对象
     */
    public ContainerUltraSec(Device dev) {
        // The parent device goes only to the ContainerBase constructor; this class declares no
        // field of its own.
        super(dev);
    }

    /**
     * Returns without generating anything, so keyLen is not checked and no exception is raised for
     * any value.
     */
    @Override
    public void generateKeyPair(int keyLen)
            throws GenKeyPairException, LoginException, ConnectionException {
    }

    @Override
    public String getType() {
        // Returns null rather than an algorithm name, so code that compares or switches on the
        // type must null-check first.
        return null;
    }

    @Override
    public void importKeyPair(byte[] encPriKey, byte[] pubkey)
            throws ImportKeyPairException, LoginException {
    }

    @Override
    public void importWappedKeyPair(String skeyType, byte[] skeyEncPriKey, byte[] skeyEncIv, byte[] cpinBlock)
            throws ImportKeyPairException, AsymCryptException,
            SymCryptException, LoginException, ConnectionException {
    }

    @Override
    public String[] supportSignAlgs() {
        // A zero-length array means no signature algorithm is reported as supported.
        return new String[0];
    }

    @Override
    public Signer createSigner(String signAlg)
            throws SignException, LoginException, ConnectionException {
        // Each createSigner and createAsymCrypter overload returns null whatever its arguments,
        // including the Context and listener variants.
        return null;
    }

    @Override
    public AsymCrypter createAsymCrypter(boolean isEncrypt)
            throws AsymCryptException, LoginException, ConnectionException {
        return null;
    }

    @Override
    public Signer createSigner(String signAlg, Context context)
            throws SignException, LoginException, DeviceException, InterruptedException, NoCertExistException, CertException {
        return null;
    }

    @Override
    public AsymCrypter createAsymCrypter(boolean isEncrypt, Context context)
            throws AsymCryptException, LoginException, DeviceException, InterruptedException, NoCertExistException, CertException {
        return null;
    }

    @Override
    public Signer createSigner(String signAlg,
                               LoginResultListener loginListener) throws SignException,
            LoginException, ConnectionException, InterruptedException, NoCertExistException {
        return null;
    }

    @Override
    public AsymCrypter createAsymCrypter(boolean isEncrypt,
                                         LoginResultListener loginListener) throws AsymCryptException,
            LoginException, ConnectionException, InterruptedException, NoCertExistException {
        return null;
    }

    @Override
    public byte[] getPubKey(boolean isSign) throws ContainerException {
        // Yields an empty array instead of throwing ContainerException, so an empty result is the
        // only sign that no key was read.
        return new byte[0];
    }

    @Override
    public Cert getCert(boolean isSign) throws NoCertExistException {
        // Returns null instead of throwing NoCertExistException.
        return null;
    }

    @Override
    public void setCert(boolean isSign, Cert cert)
            throws ImportCertException, LoginException, ConnectionException {
    }
}
