/*
 * Wraps one named key container of a DeviceZfsim: it holds the container's native handle in
 * hContainer and caches certificates and public keys for two slots, selected everywhere by the
 * bDevSign flag (true for signing, false for encryption). open() and close() manage the handle
 * through zfSimKeyInterface, and the native certificate and key-pair calls below take that handle,
 * so they rely on it having been set. The type string chooses between the "RSA" path and the other
 * (SM2/ECC) path for algorithms, key generation, key import and public-key lookup. The signer and
 * crypter factories open the device and log in when needed before handing this container to
 * SignerZfsim or AsymCrypterZfsim.
 */
package com.tellafen.crypto.imp.zfsim;

import android.content.Context;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class ContainerZfsim extends ContainerBase {

    /**
     * Compared case-sensitively with "RSA" and "SM2"; any value other than "RSA" takes the SM2/ECC
     * branch in key generation, import and getPubKey.
     */
    private String type;
    private String containerName;
    /**
     * Native container handle; 0 means no handle is held, which is what close() and open() test
     * before closing.
     */
    public long hContainer = 0L;
    public DeviceZfsim dev;
    private X509Certificate signX509Cert, cryptX509Cert;
    private Cert signCert, cryptCert;
    private PublicKey rsaSignPubKey = null, rsaCryptPubKey = null;
    private byte[] sm2SignPubKey = null, sm2CryptPubKey = null;
    /**
     * Set only through setKeyLen and left at 0 until then.
     */
    private int signKeyLen, cryptKeyLen;

    public ContainerZfsim(DeviceZfsim dev, String type, String containerName, long hContainer) {
        super(dev);
        this.dev = dev;
        this.type = type;
        this.containerName = containerName;
        this.hContainer = hContainer;
    }

    /**
     * Returns the native error code unchanged, and stores hContainer[0] even when that code is
     * non-zero. The array starts zeroed, so if the native call writes nothing the field ends up 0.
     * An existing handle is closed first but not cleared, so the field keeps the stale value until
     * the new result is stored.
     */
    public long open() {
        if (this.hContainer != 0L) {
            zfSimKeyInterface.closeContainer(this.hContainer);
        }
        long[] hContainer = new long[2];
        long err = zfSimKeyInterface.openContainer(this.dev.hApp, this.containerName, hContainer);
        this.hContainer = hContainer[0];
        return err;
    }

    /**
     * Closes the native handle and clears hContainer, so open() afterwards does not close it
     * a second time before reopening. Always reports 0.
     */
    public long close() {
        if (this.hContainer != 0L) {
            zfSimKeyInterface.closeContainer(this.hContainer);
            this.hContainer = 0L;
        }
        return 0L;
    }

    public X509Certificate getSignX509Cert() {
        return this.signX509Cert;
    }

    /**
     * signCert is only assigned when the CertImp constructor returns. If it throws, the exception
     * is dropped, and signCert keeps its prior value (null if it was never set) while signX509Cert
     * already holds the new certificate.
     */
    public void setSignX509Cert(X509Certificate x509Cert) {
        this.signX509Cert = x509Cert;
        try {
            this.signCert = new CertImp(this, this.signX509Cert);
        } catch (Exception e) {
        }
    }

    public X509Certificate getCryptX509Cert() {
        return this.cryptX509Cert;
    }

    /**
     * Same pattern as setSignX509Cert, for the encryption slot.
     */
    public void setCryptX509Cert(X509Certificate x509Cert) {
        this.cryptX509Cert = x509Cert;
        try {
            this.cryptCert = new CertImp(this, this.cryptX509Cert);
        } catch (Exception e) {
        }
    }

    public void setRSASignPubKey(PublicKey key) {
        this.rsaSignPubKey = key;
    }

    public void setRSACryptPubKey(PublicKey key) {
        this.rsaCryptPubKey = key;
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach the cached signing key. A
     * null key fails with NullPointerException on key.length.
     */
    public void setSM2SignPubKey(byte[] key) {
        this.sm2SignPubKey = new byte[key.length];
        System.arraycopy(key, 0, this.sm2SignPubKey, 0, key.length);
    }

    /**
     * Unlike setSM2SignPubKey, this keeps the caller's array itself rather than a copy.
     */
    public void setSM2CryptPubKey(byte[] key) {
        this.sm2CryptPubKey = key;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public byte[] getSM2SignPubKey() {
        return this.sm2SignPubKey;
    }

    public byte[] getSM2CryptPubKey() {
        return this.sm2CryptPubKey;
    }

    public String getContainerName() {
        return this.containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public int getKeyLen(boolean bDevSign) {
        return bDevSign ? this.signKeyLen : this.cryptKeyLen;
    }

    public void setKeyLen(boolean bDevSign, int keyLen) {
        if (bDevSign)
            this.signKeyLen = keyLen;
        else
            this.cryptKeyLen = keyLen;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Throws when the chosen slot's Cert is null, either because no certificate was set or because
     * CertImp construction failed on the first attempt.
     */
    public Cert getCert(boolean bDevSign) throws NoCertExistException {
        if (bDevSign) {
            if (this.signCert == null)
                throw new NoCertExistException();
            return this.signCert;
        }
        if (this.cryptCert == null)
            throw new NoCertExistException();
        return this.cryptCert;
    }

    /**
     * Exact case-sensitive match on type; any other value, null included, yields an empty array
     * rather than an exception.
     */
    public String[] supportSignAlgs() {
        if ("SM2".equals(this.type))
            return new String[]{"SM3WithSM2"};

        if ("RSA".equals(this.type))
            return new String[]{"SHA1WithRSA"};
        return new String[0];
    }

    /**
     * The device is opened before login, because logging in needs an open device. An open failure
     * surfaces as a SignException, and any failure inside the SignerZfsim constructor is wrapped
     * the same way.
     */
    public Signer createSigner(String algorithm, Context context) throws SignException, LoginException, DeviceException, InterruptedException, NoCertExistException, CertException {
        try {
            if (!getDevice().isOpened())
                getDevice().open();
        } catch (DeviceOpenException e) {
            e.printStackTrace();
            throw new SignException(e);
        }
        if (!getDevice().isLogined())
            getDevice().login(context);
        try {
            return new SignerZfsim(this, algorithm, this.type);
        } catch (Exception e) {
            throw new SignException(e);
        }
    }

    /**
     * Same sequence as the Context overload, but logs in through the no-argument login().
     */
    public Signer createSigner(String algorithm) throws SignException, LoginException, DeviceException, NoCertExistException, CertException {
        try {
            if (!getDevice().isOpened())
                getDevice().open();
        } catch (DeviceOpenException e) {
            e.printStackTrace();
            throw new SignException(e);
        }
        if (!getDevice().isLogined())
            getDevice().login();
        try {
            return new SignerZfsim(this, algorithm, this.type);
        } catch (Exception e) {
            throw new SignException(e);
        }
    }

    @Override
    public Signer createSigner(String algorithm, LoginResultListener loginResultListener) throws SignException, LoginException, ConnectionException, InterruptedException, NoCertExistException {
        return null;
    }

    @Override
    public AsymCrypter createAsymCrypter(boolean b, LoginResultListener loginResultListener) throws AsymCryptException, LoginException, ConnectionException, InterruptedException, NoCertExistException {
        return null;
    }

    /**
     * Open failures of any kind are rethrown as ConnectionException here, not as
     * AsymCryptException. Constructor failures become AsymCryptException.
     */
    public AsymCrypter createAsymCrypter(boolean bDevSign, Context context) throws AsymCryptException, LoginException, DeviceException, InterruptedException, NoCertExistException, CertException {
        try {
            if (!getDevice().isOpened())
                getDevice().open();
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
        if (!getDevice().isLogined())
            getDevice().login(context);
        try {
            return new AsymCrypterZfsim(this, bDevSign, this.type);
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    /**
     * Same as the Context overload, but uses the no-argument login().
     */
    public AsymCrypter createAsymCrypter(boolean bDevSign) throws AsymCryptException, LoginException, DeviceException, NoCertExistException, CertException {
        try {
            if (!getDevice().isOpened())
                getDevice().open();
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
        if (!getDevice().isLogined())
            getDevice().login();
        try {
            return new AsymCrypterZfsim(this, bDevSign, this.type);
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    /**
     * The local certificate cache is updated before the native import. If the import then fails,
     * the cache still holds the new certificate. A non-zero native result throws inside the try,
     * and the catch then wraps it a second time.
     */
    public void setCert(boolean bDevSign, Cert devCert) throws ImportCertException, LoginException, ConnectionException {
        DeviceZfsim dev = (DeviceZfsim) getDevice();
        if (!dev.isLogined())
            dev.login();
        try {
            if (bDevSign)
                setSignX509Cert(devCert.getX509Certificate());
            else
                setCryptX509Cert(devCert.getX509Certificate());
            if (zfSimKeyInterface.ImportCertificate(this.hContainer, bDevSign, devCert.getX509Certificate().getEncoded()) != 0L)
                throw new ImportCertException();
        } catch (Exception e) {
            throw new ImportCertException(e);
        }
    }

    /**
     * 生成密钥对。
     *
     * @param bits 产生密钥对的长度
     * @throws GenKeyPairException
     * @throws LoginException
     * @throws DeviceException
     * @throws NoCertExistException
     * @throws InterruptedException
     * @throws CertException
     */
    public void generateKeyPair(int bits) throws GenKeyPairException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        // This method calls login() instead of dev.login(), unlike setCert.
        DeviceZfsim dev = (DeviceZfsim) getDevice();
        if (!dev.isLogined())
            login();
        // For RSA the returned PublicKey is cached. For every other type the native call returns
        // raw bytes and also takes the device handle. In both cases the key lands in the signing
        // slot, so afterwards getPubKey(true) returns it and the encryption slot is unchanged.
        if (getType().equals("RSA")) {
            try {
                PublicKey pubKey = zfSimKeyInterface.GenRSAKeyPair(this.hContainer, bits);
                setRSASignPubKey(pubKey);
            } catch (Exception e) {
                throw new GenKeyPairException(e);
            }
        } else {
            try {
                byte[] pubKey = zfSimKeyInterface.GenECCKeyPair(this.hContainer, bits, dev.getDeviceHandle());
                setSM2SignPubKey(pubKey);
            } catch (Exception e) {
                throw new GenKeyPairException(e);
            }
        }
    }

    /**
     * 导入密钥对。
     *
     * @param keyBlob     密钥
     * @param eccPubBytes ECC密钥公钥
     * @throws ImportKeyPairException
     * @throws LoginException
     * @throws DeviceException
     * @throws InterruptedException
     * @throws NoCertExistException
     * @throws CertException
     */
    public void importKeyPair(byte[] keyBlob, byte[] eccPubBytes) throws ImportKeyPairException, LoginException, DeviceException, InterruptedException, NoCertExistException, CertException {
        // Neither branch updates the cached public keys, so getPubKey still reports whatever was
        // stored before the import. For RSA the eccPubBytes argument is not used.
        DeviceZfsim dev = (DeviceZfsim) getDevice();
        if (!dev.isLogined()) {
            login();
        }
        if (getType().equals("RSA")) {
            try {
                zfSimKeyInterface.ImportRSAKeyPair(dev.getDeviceHandle(), this.hContainer, keyBlob);
            } catch (Exception e) {
                throw new ImportKeyPairException(e);
            }
        } else {
            try {
                zfSimKeyInterface.ImportECCKeyPair(dev.getDeviceHandle(), this.hContainer, eccPubBytes, keyBlob);
            } catch (Exception e) {
                throw new ImportKeyPairException(e);
            }
        }
    }

    /**
     * The result of the RSA and ECC native imports is checked. Any non-zero code is turned into an
     * IllegalStateException carrying that code, and the catch below rewraps it as
     * ImportKeyPairException, with the code kept in the cause message.
     */
    public void importWappedKeyPair(String plainKek, byte[] wrappedKek, byte[] wrappedKey, byte[] keyEncAlgBlob) throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        DeviceZfsim dev = (DeviceZfsim) getDevice();
        if (!dev.isLogined())
            login();
        if (getType().equals("RSA")) {
            try {
                long rv = zfSimKeyInterface.ImportWrappedRSAKeyPair(this.hContainer, 0L, wrappedKek, wrappedKey);
                if (rv != 0)
                    throw new IllegalStateException("ImportWrappedRSAKeyPair returned " + rv);
            } catch (Exception e) {
                throw new ImportKeyPairException(e);
            }
        } else {
            try {
                long rv = zfSimKeyInterface.ImportWrappedECCKeyPair(this.hContainer, 0L, wrappedKek, wrappedKey, keyEncAlgBlob);
                if (rv != 0)
                    throw new IllegalStateException("ImportWrappedECCKeyPair returned " + rv);
            } catch (Exception e) {
                throw new ImportKeyPairException(e);
            }
        }
    }

    /**
     * An RSA key is returned through PublicKey.getEncoded(), which builds a new array. An SM2 key
     * is returned as the cached array itself. A missing key in the chosen slot throws
     * ContainerException with a detail message instead of returning null.
     */
    public byte[] getPubKey(boolean bDevSign) throws ContainerException {
        if (bDevSign) {
            if ("RSA".equals(this.type)) {
                if (this.rsaSignPubKey == null) {
                    ContainerException e = new ContainerException();
                    e.setDetailMessage("公钥不存在");
                    throw e;
                }
                return this.rsaSignPubKey.getEncoded();
            }
            if (this.sm2SignPubKey == null) {
                ContainerException e = new ContainerException();
                e.setDetailMessage("公钥不存在");
                throw e;
            }
            return this.sm2SignPubKey;
        }
        if ("RSA".equals(this.type)) {
            if (this.rsaCryptPubKey == null) {
                ContainerException e = new ContainerException();
                e.setDetailMessage("公钥不存在");
                throw e;
            }
            return this.rsaCryptPubKey.getEncoded();
        }
        if (this.sm2CryptPubKey == null) {
            ContainerException e = new ContainerException();
            e.setDetailMessage("公钥不存在");
            throw e;
        }
        return this.sm2CryptPubKey;
    }


    // Little-endian encoding of a 32-bit value
    public byte[] intToByte(int v) {
        // Masking before each shift keeps one byte per position. For v = 0x12345678 this gives
        // {0x78, 0x56, 0x34, 0x12}. The arithmetic shift on the top byte is harmless because the
        // byte cast keeps only the low eight bits, so v = -1 gives four 0xFF bytes.
        return new byte[]{(byte) (v & 0xff), (byte) ((v & 0xff00) >> 8), (byte) ((v & 0xff0000) >> 16),
                (byte) ((v & ~0xffffff) >> 24)};
    }

}
