/*
 * Represents one key container on a DeviceZfnzsim, holding its handle, key type ("RSA" or any
 * other value, treated as ECC/SM2), cached certificates and cached public keys. Operations that
 * change keys or certificates log in first and then pass hContainer to zfnzSimKeyInterface, so a
 * usable handle must be set through the constructor or open() beforehand. Signer and crypter
 * factories open the device if needed, log in if needed, and then build SignerZfnzsim or
 * AsymCrypterZfnzsim around this container and its type. Public keys cached by generateKeyPair or
 * the setters are what getPubKey later returns.
 */
package com.tellafen.crypto.imp.zfnzsim;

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

public class ContainerZfnzsim extends ContainerBase {

    private X509Certificate signX509Cert;
    private X509Certificate cryptX509Cert;
    private Cert signCert;
    private Cert cryptCert;
    private String type;
    private String containerName;
    /**
     * Zero means no open handle. open() and close() both test for zero before calling
     * closeContainer.
     */
    public long hContainer = 0L;
    public DeviceZfnzsim dev ;
    private int signKeyLen;
    private int cryptKeyLen;
    private PublicKey rsaSignPubKey = null;
    private PublicKey rsaCryptPubKey = null;
    private byte[] sm2SignPubKey = null;
    private byte[] sm2CryptPubKey = null;
    /**
     * hContainer may be zero or an already open handle. In the second case a later open() closes
     * it before reopening by name.
     */
    public ContainerZfnzsim(DeviceZfnzsim device, String type, String containerName, long hContainer) {
        super(device);
        this.dev = device;
        this.type = type;
        this.containerName = containerName;
        this.hContainer = hContainer;
    }

    /**
     * Any handle already held is closed first. The container is then opened by name under
     * dev.hApp. rhContainer starts as {0, 0}, and only slot 0 is read. That slot is stored even
     * when rv is non-zero, so a failed open leaves hContainer at whatever the call wrote, or 0 if
     * nothing was written. The status rv is returned unchanged.
     */
    public long open() {
        if(this.hContainer != 0)
        {
            zfnzSimKeyInterface.closeContainer(this.hContainer);
        }
        long[] rhContainer = new long[2];
        long rv = zfnzSimKeyInterface.openContainer(this.dev.hApp,this.containerName, rhContainer);
        this.hContainer = rhContainer[0];
        return rv;
    }

    /**
     * hContainer is reset to 0 here, so a later open() or close() does not pass the old value to
     * closeContainer again. The result is always 0, whatever closeContainer returned.
     */
    public long close() {
        if(this.hContainer != 0)
        {
            zfnzSimKeyInterface.closeContainer(this.hContainer);
            this.hContainer = 0;
        }
        return 0L;
    }

    public X509Certificate getSignX509Cert() {
        return signX509Cert;
    }

    /**
     * The X509 field is assigned before CertImp is built. If that construction throws, the
     * exception is caught and ignored: signX509Cert holds the new certificate while signCert keeps
     * its previous value, which getCert(true) still returns.
     */
    public void setSignX509Cert(X509Certificate cert) {
        try {
            this.signX509Cert = cert;
            this.signCert = new CertImp(this, this.signX509Cert);
        } catch (Exception e) {

        }

    }
    public X509Certificate getCryptX509Cert() {
        return cryptX509Cert;
    }

    public void setCryptX509Cert(X509Certificate cryptX509Cert) {
        try {
            this.cryptX509Cert = cryptX509Cert;
            this.cryptCert = new CertImp(this, this.cryptX509Cert);
        }  catch (Exception e) {

        }
    }

    public void setRSASignPubKey(PublicKey pk) {
        this.rsaSignPubKey = pk;
    }

    public void setRSACryptPubKey(PublicKey pk) {
        this.rsaCryptPubKey = pk;
    }

    /**
     * The array is copied, so later writes to the caller's array do not change the cached key. A
     * null argument throws NullPointerException at pk.length.
     */
    public void setSM2SignPubKey(byte[] pk) {
        this.sm2SignPubKey = new byte[pk.length];
        System.arraycopy(pk,0,this.sm2SignPubKey,0,pk.length);
    }

    public void setSM2CryptPubKey(byte[] pk) {
        // Unlike the sign setter, this keeps the caller's array itself, so later changes to it
        // show through getSM2CryptPubKey and getPubKey(false).
        this.sm2CryptPubKey = pk;
    }

    public byte[] getSM2SignPubKey() {
        return this.sm2SignPubKey;
    }

    public byte[] getSM2CryptPubKey() {
        return this.sm2CryptPubKey;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    /**
     * Both lengths are 0 until setKeyLen is called for that slot.
     */
    public int getKeyLen(boolean forSign) {
        return forSign?this.signKeyLen:this.cryptKeyLen;
    }

    public void setKeyLen(boolean forSign,int keyLen) {
        if(forSign)
            this.signKeyLen = keyLen;
        else
            this.cryptKeyLen = keyLen;
    }

    @Override
    public String getType() {
        return this.type;
    }

    /**
     * Slots are filled only through setSignX509Cert or setCryptX509Cert, which setCert calls. If a
     * slot is still null, NoCertExistException is thrown rather than null returned.
     */
    @Override
    public Cert getCert(boolean forSign) throws NoCertExistException {
        if (forSign) {
            if (this.signCert == null)
                throw new NoCertExistException();
            return this.signCert;
            } else {
            if (this.cryptCert == null)
                throw new NoCertExistException();
            return this.cryptCert;
        }
    }

    /**
     * The match is exact and case-sensitive. For example, "rsa" falls to the last branch and gets
     * an empty array.
     */
    @Override
    public String[] supportSignAlgs() {
        if("SM2".equals(this.type))
        {
            return new String[]{"SM3WithSM2"};
        }
        else if("RSA".equals(this.type))
        {
            return new String[]{"SHA1WithRSA"};
        }
        else
        {
            return new String[]{};
        }
    }

    /**
     * The device is opened before login, because login needs an open device. A DeviceOpenException
     * is rethrown as SignException, while login failures pass through as declared. Any exception
     * from the SignerZfnzsim constructor is wrapped in SignException.
     */
    @Override
    public Signer createSigner(String signAlg) throws SignException, LoginException, DeviceException, NoCertExistException, CertException {
        try {
            if (!this.getDevice().isOpened()) {
                this.getDevice().open();
            }
        } catch (DeviceOpenException e) {
            e.printStackTrace();
            throw new SignException(e);
        }
        if (!this.getDevice().isLogined()) {
            getDevice().login();
        }
        try {
            return new SignerZfnzsim(this, signAlg, this.type);
        } catch (Exception e) {
            throw new SignException(e);
        }
    }

    /**
     * Same order as the overload without a Context, except login receives the Context.
     */
    @Override
    public Signer createSigner(String signAlg, Context context) throws SignException, LoginException, DeviceException, InterruptedException, NoCertExistException, CertException {
        try {
            if (!this.getDevice().isOpened()) {
                this.getDevice().open();
            }
        } catch (DeviceOpenException e) {
            e.printStackTrace();
            throw new SignException(e);
        }
        if (!this.getDevice().isLogined()) {
            getDevice().login(context);
        }
        try {
            return new SignerZfnzsim(this, signAlg, this.type);
        } catch (Exception e) {
            throw new SignException(e);
        }
    }

    /**
     * Unlike createSigner, any exception while opening, not only DeviceOpenException, becomes
     * ConnectionException. Construction failures become AsymCryptException.
     */
    @Override
    public AsymCrypter createAsymCrypter(boolean forSign) throws AsymCryptException, LoginException, DeviceException, NoCertExistException, CertException {
        try {
            if (!getDevice().isOpened()) {
                getDevice().open();
            }
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
        if (!getDevice().isLogined()) {
            getDevice().login();
        }
        try {
            return new AsymCrypterZfnzsim(this, forSign,this.type);
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    /**
     * Same steps as the overload above, with the Context passed to login.
     */
    @Override
    public AsymCrypter createAsymCrypter(boolean forSign, Context context) throws AsymCryptException, LoginException, DeviceException, InterruptedException, NoCertExistException, CertException {
        try {
            if (!getDevice().isOpened()) {
                getDevice().open();
            }
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
        if (!getDevice().isLogined()) {
            getDevice().login(context);
        }
        try {
            return new AsymCrypterZfnzsim(this, forSign,this.type);
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    @Override
    public AsymCrypter createAsymCrypter(boolean forSign, ContainerBase.LoginResultListener loginRet) throws AsymCryptException, LoginException, ConnectionException, InterruptedException, NoCertExistException {
        return null;
    }

    @Override
    public Signer createSigner(String signAlg, ContainerBase.LoginResultListener loginRet) throws SignException, LoginException, ConnectionException, InterruptedException, NoCertExistException {
        return null;
    }

    /**
     * The user is logged in through the device, but the device is not opened here. The cached
     * certificate is replaced before ImportCertificate runs, so a non-zero status still leaves the
     * new certificate cached. The ImportCertException thrown for that status is caught by the
     * catch below and wrapped again in a second ImportCertException.
     */
    @Override
    public void setCert(boolean forSign, Cert cert) throws ImportCertException, LoginException, ConnectionException {
        DeviceZfnzsim dev = (DeviceZfnzsim)this.getDevice();
        if (!dev.isLogined()) {
            dev.login();
        }
        try {
            if (forSign) {
                this.setSignX509Cert(cert.getX509Certificate());
            } else {
                this.setCryptX509Cert(cert.getX509Certificate());
            }
            long rv = zfnzSimKeyInterface.ImportCertificate(this.hContainer,forSign,cert.getX509Certificate().getEncoded());
            if(rv != 0) {
                throw new ImportCertException();
            }
        } catch (Exception e) {
            throw new ImportCertException(e);
        }
    }

    /**
     * The "RSA" check is exact. Every other type, including "SM2", takes the ECC branch, which
     * also passes the device handle. In both branches the new public key is cached only in the
     * sign slot, so getPubKey(false) is not affected.
     */
    @Override
    public void generateKeyPair(int keyLen) throws GenKeyPairException, LoginException,DeviceException, NoCertExistException, InterruptedException, CertException {
        DeviceZfnzsim dev = (DeviceZfnzsim)this.getDevice();
        if (!dev.isLogined()) {
            this.login();
        }
        if (this.getType().equals("RSA")) {
            try {
                PublicKey pk;
                pk = zfnzSimKeyInterface.GenRSAKeyPair(this.hContainer,keyLen);
                this.setRSASignPubKey(pk);
            } catch (Exception e) {
                throw new GenKeyPairException(e);
            }
        } else {
            try {
                byte[] pk;
                pk = zfnzSimKeyInterface.GenECCKeyPair(this.hContainer,keyLen,dev.getDeviceHandle());
                this.setSM2SignPubKey(pk);
            } catch (Exception e) {
                throw new GenKeyPairException(e);
            }
        }
    }

    // little-endian byte order
    public byte[] intToByte(int l) {
        byte[] bytes = new byte[4] ;
        bytes[0] = (byte) (0x000000ff&l) ;
        bytes[1] = (byte) ((0x0000ff00&l)>>8) ;
        bytes[2] = (byte) ((0x00ff0000&l)>>16) ;
        // For negative l the masked value is negative and >> sign-extends it. The & 0xff keeps
        // only the low eight bits. Example: -1 gives 0xff000000 >> 24 = 0xffffffff, then 0xff.
        bytes[3] = (byte) (((0xff000000&l)>>24)&0xff) ;
        return bytes ;
    }

    /**
     * Any type other than "RSA" takes the ECC path, which also receives encryptionCert. A non-zero
     * status from either import becomes ImportKeyPairException.
     */
    @Override
    public void importWappedKeyPair(String algorithm, byte[] key,byte[] encritionKey, byte[] encryptionCert) throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException, DeviceException, NoCertExistException, InterruptedException, CertException {
        DeviceZfnzsim dev = (DeviceZfnzsim)this.getDevice();
        if (!dev.isLogined()) {
            this.login();
        }
        if (this.getType().equals("RSA")) {
            try {
                long rv = zfnzSimKeyInterface.ImportWrappedRSAKeyPair(this.hContainer,0L, key, encritionKey);
                if(rv != 0) {
                    // Thrown inside the try so that the catch below turns it into
                    // ImportKeyPairException, with this message kept on the cause.
                    throw new IllegalStateException("ImportWrappedRSAKeyPair returned " + rv);
                }
            } catch (Exception e) {
                throw new ImportKeyPairException(e);
            }
        } else {
            try {
                long rv = zfnzSimKeyInterface.ImportWrappedECCKeyPair(this.hContainer,0L,key,encritionKey,encryptionCert);
                if(rv != 0) {
                    throw new IllegalStateException("ImportWrappedECCKeyPair returned " + rv);
                }
            } catch (Exception e) {
                throw new ImportKeyPairException(e);
            }
        }
    }

    /**
     * Unlike importWappedKeyPair, the status returned by ImportRSAKeyPair or ImportECCKeyPair is
     * not checked. Only a thrown exception becomes ImportKeyPairException. The cert argument is
     * passed on only in the ECC branch, and no public key is cached here.
     */
    @Override
    public void importKeyPair(byte[] key,byte[] cert) throws ImportKeyPairException, LoginException, DeviceException, InterruptedException, NoCertExistException, CertException {
        DeviceZfnzsim dev = (DeviceZfnzsim)this.getDevice();
        if (!dev.isLogined()) {
            this.login();
        }
        if (this.getType().equals("RSA")) {
            try {
                zfnzSimKeyInterface.ImportRSAKeyPair(dev.getDeviceHandle(),this.hContainer,key);
            } catch (Exception e) {
                throw new ImportKeyPairException(e);
            }
        } else {
            try {
                zfnzSimKeyInterface.ImportECCKeyPair(dev.getDeviceHandle(),this.hContainer,cert,key);
            } catch (Exception e) {
                throw new ImportKeyPairException(e);
            }
        }
    }

    /**
     * RSA keys are returned in the PublicKey's encoded form. Other types return the cached array
     * itself, not a copy. A missing key in any slot raises ContainerException with a detail
     * message instead of returning null.
     */
    @Override
    public byte[] getPubKey(boolean forSign) throws ContainerException {
        if(forSign)
        {
            if("RSA".equals(this.type))
            {
                if(this.rsaSignPubKey == null)
                {
                    ContainerException ce = new ContainerException();
                    ce.setDetailMessage("公钥不存在");
                    throw ce;
                }
                else return this.rsaSignPubKey.getEncoded();
            }
            else
            {
                if(this.sm2SignPubKey == null)
                {
                    ContainerException ce = new ContainerException();
                    ce.setDetailMessage("公钥不存在");
                    throw ce;
                }
                else return this.sm2SignPubKey;
            }
        }
        else
        {
            // The crypt slots are filled in this class only by setRSACryptPubKey and
            // setSM2CryptPubKey, since generateKeyPair writes the sign slot.
            if("RSA".equals(this.type))
            {
                if(this.rsaCryptPubKey == null)
                {
                    ContainerException ce = new ContainerException();
                    ce.setDetailMessage("公钥不存在");
                    throw ce;
                }
                else return this.rsaCryptPubKey.getEncoded();
            }
            else
            {
                if(this.sm2CryptPubKey == null)
                {
                    ContainerException ce = new ContainerException();
                    ce.setDetailMessage("公钥不存在");
                    throw ce;
                }
                else return this.sm2CryptPubKey;
            }
        }
    }
}
