/*
 * Wraps one secure-core container handle and keeps cached public keys, certificates and key
 * lengths for it, exposing them through the ContainerBase API. Public keys are cached as 132-byte
 * buffers: a 4-byte little-endian length from intToByte, then X and Y, each right-aligned in a
 * 64-byte slot. generateKeyPair writes this layout, and importKeyPair and importWappedKeyPair read
 * public keys back from it. The signer, crypter and import paths open the device or log in as
 * needed, while generateKeyPair requires an existing login. Key imports hand the device PIN to the
 * container.
 */
package com.tellafen.crypto.imp.securecore;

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

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;
import iie.dcs.securecore.excep.SecureCoreException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

public class ContainerSecureCore extends ContainerBase {
    /**
     * Public so that AsymCrypterSecureCore can call the container directly.
     */
    public ILocalContainer mContainer = null;
    /**
     * Cached public key buffers that getPubKey returns; null means none has been set.
     */
    private byte[] sm2SignPubKey = null;
    private byte[] sm2CryptPubKey = null;
    private String type;

    /**
     * Set only through setKeyLen and 0 until then.
     */
    private int signKeyLen;
    private int cryptKeyLen;        // 容器中非对称密钥的长度

    private Cert signCert;      // 容器中的签名证书
    private Cert cryptCert;     // 容器中的加密证书
    private String containerName;
    public ContainerSecureCore(DeviceSecureCore device, String mContainerType, String containerName, ILocalContainer container) {
        super(device);
        this.type = mContainerType;
        this.containerName = containerName;
        this.mContainer = container;

    }
    
    private X509Certificate signX509Cert;
    private X509Certificate cryptX509Cert;

    public X509Certificate getSignX509Cert() {
        return signX509Cert;
    }

    /**
     * Also wraps the certificate as a CertImp. If that throws, the exception is ignored and
     * signCert keeps its old value, so getCert(true) can still throw NoCertExistException.
     */
    public void setSignX509Cert(X509Certificate signX509Cert) {
        this.signX509Cert = signX509Cert;
        try {
            this.signCert = new CertImp(this, this.signX509Cert);
        }
        catch (Exception e){}
    }

    public X509Certificate getCryptX509Cert() {
        return cryptX509Cert;
    }

    /**
     * Same wrapping as setSignX509Cert, here for cryptCert. A CertImp failure is ignored and
     * leaves cryptCert unchanged.
     */
    public void setCryptX509Cert(X509Certificate cryptX509Cert) {
        this.cryptX509Cert = cryptX509Cert;

        try {
            this.cryptCert = new CertImp(this, this.cryptX509Cert);
        }
        catch (Exception e){}
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach the cache.
     * setSM2CryptPubKey instead keeps the caller's array itself.
     */
    public void setSM2SignPubKey(byte[] privKey) {
        sm2SignPubKey = new byte[privKey.length];
        System.arraycopy(privKey, 0, sm2SignPubKey, 0, privKey.length);
    }

    public void setSM2CryptPubKey(byte[] privKey) {
        sm2CryptPubKey = privKey;
    }

    public byte[] getSM2SignPubKey() {
        return sm2SignPubKey;
    }

    public byte[] getSM2CryptPubKey() {
        return sm2CryptPubKey;
    }

    public String getContainerName(){
        return this.containerName;
    }

    public void setContainerName(String containerName){
        this.containerName = containerName;
    }

    public int getKeyLen(boolean signKey) {
        if (signKey) {
            return this.signKeyLen;
        } else {
            return this.cryptKeyLen;
        }
    }

    public void setKeyLen(boolean signKey, int keyLen) {
        if (signKey) {
            this.signKeyLen = keyLen;
        } else {
            this.cryptKeyLen = keyLen;
        }
    }

    public String getType() {
        return type;
    }

    /**
     * Returns only a Cert that an X509 setter produced. Otherwise it throws NoCertExistException.
     */
    public Cert getCert(boolean signCert) throws NoCertExistException {
        if (signCert) {
            if (this.signCert == null) {
                throw new NoCertExistException();
            }
            return this.signCert;
        } else {
            if (this.cryptCert == null) {
                throw new NoCertExistException();
            }
            return this.cryptCert;
        }
    }

    public String[] supportSignAlgs() {
        // Compares type with == against the literals, which is a reference comparison. Any other
        // case gives an empty array.
        if (this.type == "SM2") {
            return new String[]{"SM3WithSM2"};
        } else if (this.type == "RSA") {
            return new String[]{"SHA1WithRSA"};
        } else {
            return new String[]{};
        }
    }

    /**
     * Opens the device if needed, turning an open failure into SignException, then logs in. Login
     * exceptions propagate as declared.
     */
    public Signer createSigner(String algName) throws SignException, DeviceException, LoginException, NoCertExistException,
            CertException {
        try {
            if (!this.getDevice().isOpened()) {
                this.getDevice().open();
            }
        } catch (DeviceOpenException e) {
            e.printStackTrace();
            throw new SignException(e);
        }
        if (!this.getDevice().isLogined()) {
            this.getDevice().login();
        }
        try {
            return new SignerSecureCore(this,algName,this.type);
        } catch (Exception e) {
            throw new SignException(e);
        }

    }

    /**
     * This overload and the listener one return null without creating a signer.
     */
    @Override
    public Signer createSigner(String alg, Context context) throws SignException, LoginException, DeviceException,
            InterruptedException, NoCertExistException, CertException {
        return null;
    }

    @Override
    public Signer createSigner(String alg, LoginResultListener listener) throws SignException, LoginException,
            ConnectionException, InterruptedException, NoCertExistException {
        return null;
    }

    /**
     * A failure to open is rethrown as ConnectionException. A login happens only for decryption,
     * matching the login check that crypt makes on its decrypt branch.
     */
    public AsymCrypter createAsymCrypter(boolean forEncrypt) throws AsymCryptException, LoginException, DeviceException, NoCertExistException, CertException {
        try {
            if (!this.getDevice().isOpened()) {
                this.getDevice().open();
            }
        } catch (Exception e) {
            throw new ConnectionException(e);
        }
        if (!forEncrypt && !this.getDevice().isLogined()){
            this.getDevice().login();
        }

        try {
            return new AsymCrypterSecureCore(this,forEncrypt,this.type);
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    /**
     * This overload and the listener one return null without creating a crypter.
     */
    @Override
    public AsymCrypter createAsymCrypter(boolean forEncrypt, Context context) throws AsymCryptException, LoginException, DeviceException, InterruptedException, NoCertExistException, CertException {
        return null;
    }

    @Override
    public AsymCrypter createAsymCrypter(boolean forEncrypt, LoginResultListener listener) throws AsymCryptException, LoginException, ConnectionException, InterruptedException, NoCertExistException {
        return null;
    }

    /**
     * A failed login becomes a LoginException without a cause. If the certificate cannot be
     * encoded, the stack trace is printed and certData stays null when it is passed to the import.
     */
    public void setCert(boolean signCert, Cert cert) throws ImportCertException, LoginException {
        DeviceSecureCore securecoreDevice = (DeviceSecureCore) this.getDevice();
        if (!securecoreDevice.isLogined()){
            try {
                securecoreDevice.login();
            }
            catch (ConnectionException e){
                LoginException loginException = new LoginException();
                throw loginException;
            }
        }
        byte[] certData = null;
        try {
            certData = cert.getX509Certificate().getEncoded();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        // signCert picks the certificate slot. Any result other than SAR_OK becomes
        // ImportCertException.
        ResultCode resultCode = this.mContainer.SKF_ImportCertificate(signCert, certData);
        if (ResultCode.SAR_OK != resultCode) {
            throw new ImportCertException();
        }
    }

    /**
     * Without an existing login this throws LoginException, and no key pair is generated.
     */
    public void generateKeyPair(int keyLen) throws GenKeyPairException, LoginException {
        if (!((DeviceSecureCore)this.getDevice()).isLogined()) {
            throw new LoginException();
        }
        ECCPublicKeyBlob pubkey = new ECCPublicKeyBlob();
        // pubkey is filled with the coordinates of the new key pair.
        ResultCode re = mContainer.SKF_GenECCKeyPair(SMAlgorithm.SGD_SM2_1.value(), pubkey);
        if (ResultCode.SAR_OK != re) {
            throw new GenKeyPairException();
        }
        // The buffer is 132 bytes: 4 + 64 + 64. keyLen only goes into the 4-byte header.
        // Generation itself does not use it.
        byte[] capData = new byte[132];
        
        byte[] x = pubkey.getXCoordinate();
		byte[] y = pubkey.getYCoordinate();

		System.arraycopy(intToByte(keyLen), 0, capData, 0, 4);

        // For 32-byte coordinates, X lands at offset 4 + 32 = 36 and Y at 4 + 32 + 64 = 100. Bytes
        // 4 to 35 and 68 to 99 stay zero.
        System.arraycopy(x, 0, capData, (4 + (64 - x.length)), x.length);
        System.arraycopy(y, 0, capData, (4 + (64 - y.length) + 64), y.length);

        // The new public key is cached as the sign key, and the crypt key cache is left as it was.
        setSM2SignPubKey(capData);
    }

    public void importKeyPair(byte[] prikey, byte[] pubkey) throws ImportKeyPairException, LoginException {

        try {
            DeviceSecureCore securecoreDevice = (DeviceSecureCore) this.getDevice();
            if (!securecoreDevice.isLogined()){
                securecoreDevice.login();
            }

            // Parses the exported blob, then has the container create an SM4 ECB session key.
            // enKey receives that session key encrypted under the parsed public key, and it later
            // goes into the envelope.
            byte[] mask = mContainer.SKF_ExportPublicKey(true);
            ECCPublicKeyBlob ea32PublicKey = new ECCPublicKeyBlob();
            ea32PublicKey.readFromByteArray(mask);
            ECCCipherBlob enKey = new ECCCipherBlob();
            ISessionKey sessionKey = mContainer.SKF_ECCExportSessionKey(SMAlgorithm.SGD_SM4_ECB.value(),ea32PublicKey, enKey);
            BlockCipherParam blockCipherParam = new BlockCipherParam();
            byte[] iv = new byte[]{(byte)0xd8, (byte)0xe5, 0x12, (byte)0xc0, (byte)0x87, 0x6d, (byte)0xfe, (byte)0xb1, (byte)0xd7, 0x54, (byte)0xfe, (byte)0xd1, 0x52, (byte)0x91, 0x7c, (byte)0xf5};
            // A fixed 16-byte IV, with padding type 0 and feed bit length 1, configures the
            // session key's encryption.
            blockCipherParam.setIV(iv);
            blockCipherParam.setPaddingType(0);
            blockCipherParam.setFeedBitLen(1);
            byte[] src = new byte[32];
            // prikey uses the same 132-byte layout. The 32 private key bytes are read from offset
            // 4 + 32 = 36, the right half of the first 64-byte slot.
            System.arraycopy(prikey, 4 + (64 - 32), src, 0, 32);
            ResultCode er = sessionKey.SKF_EncryptInit(blockCipherParam);
            if (ResultCode.SAR_OK != er) {
                ImportKeyPairException importKeyPairException = new ImportKeyPairException();
                importKeyPairException.setDetailMessage(er.toString());
                throw importKeyPairException;
            }
            // The session key encrypts the 32 private key bytes, giving the envelope's encrypted
            // private key.
            byte[] enpriKey =  sessionKey.SKF_Encrypt(src);

            byte[] x = new byte[32];
            byte[] y = new byte[32];

            //填充公钥
            System.arraycopy(pubkey, 4 + (64 - x.length), x, 0, x.length);
            // With 32-byte coordinates, X is read from offset 36 and Y from offset 100 of pubkey.
            System.arraycopy(pubkey, 4 + (64 - y.length) + 64, y, 0, y.length);
            EnvelopedKeyBlob envelopedKeyBlob = new EnvelopedKeyBlob();
            envelopedKeyBlob.getPubKey().setXCoordinate(x);
            envelopedKeyBlob.getPubKey().setYCoordinate(y);
            envelopedKeyBlob.setEncryptedPriKey(enpriKey);
            envelopedKeyBlob.setECCCipherBlob(enKey);
            envelopedKeyBlob.setSymmAlgID(SMAlgorithm.SGD_SM4_ECB.value());
            // The envelope carries the public key, the encrypted private key, the wrapped session
            // key and the SM4 ECB algorithm ID. A non-SAR_OK result carries its code as the
            // message.
            ResultCode result = mContainer.SKF_ImportECCKeyPair(securecoreDevice.pin, envelopedKeyBlob);
            if (ResultCode.SAR_OK != result) {
                ImportKeyPairException importKeyPairException = new ImportKeyPairException();
                importKeyPairException.setDetailMessage(result.toString());
                throw importKeyPairException;
            }
        } catch (SecureCoreException e) {
            // Every exception, including the ImportKeyPairException thrown above, is wrapped in a
            // new ImportKeyPairException.
            throw new ImportKeyPairException(e);
        } catch (Exception e) {
            throw new ImportKeyPairException(e);
        }
    }

    /**
     * algId is not read. All three arrays are sliced at fixed offsets, so wrappingPrikey needs at
     * least 180 bytes, wrappedPubkey 132 and wrappedPrikey 64. An array that is too short makes
     * arraycopy throw, and that surfaces as ImportKeyPairException.
     */
    public void importWappedKeyPair(String algId, byte[] wrappingPrikey, byte[] wrappedPrikey, byte[] wrappedPubkey) throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException {

        try {
            if (!this.getDevice().isLogined()){
                // Logs in through the container's own login method, whereas the other paths call
                // the device directly.
                this.login();
            };
            DeviceSecureCore securecoreDevice = (DeviceSecureCore) this.getDevice();

            EnvelopedKeyBlob envelopedKeyBlob = new EnvelopedKeyBlob();
            ECCCipherBlob ECCCipherBlob = new ECCCipherBlob();
            ECCPublicKeyBlob ECCPublicKeyBlob = new ECCPublicKeyBlob();

            byte[] x = new byte[32];
            byte[] y = new byte[32];
            byte[] hash = new byte[32];
            byte[] cipher = new byte[16];
            // wrappingPrikey layout: X at 32 to 63, Y at 96 to 127, hash at 128 to 159, 4 skipped
            // bytes, then 16 cipher bytes at 164 to 179.
            System.arraycopy(wrappingPrikey, 0 + (64 - 32), x, 0, 32);
            System.arraycopy(wrappingPrikey, 64 + (64 - 32), y, 0, 32);
            System.arraycopy(wrappingPrikey, 64 + 64, hash, 0, 32);
            System.arraycopy(wrappingPrikey, 64 + 64 + 32 + 4, cipher, 0, 16);
            ECCCipherBlob.setXCoordinate(x);
            ECCCipherBlob.setYCoordinate(y);
            ECCCipherBlob.setHASH(hash);
            ECCCipherBlob.setCipher(cipher);

            x = new byte[32];
            y = new byte[32];

            // wrappedPubkey is read in the 132-byte layout: X from offset 36 and Y from offset
            // 100.
            System.arraycopy(wrappedPubkey, 4 + (64 - x.length), x, 0, x.length);
            System.arraycopy(wrappedPubkey, 4 + (64 - y.length) + 64, y, 0, y.length);
            ECCPublicKeyBlob.setXCoordinate(x);
            ECCPublicKeyBlob.setYCoordinate(y);

            byte[] src = new byte[32];
            // Takes bytes 32 to 63 of wrappedPrikey as the encrypted private key, unchanged.
            System.arraycopy(wrappedPrikey, (64 - src.length), src, 0, src.length);
            envelopedKeyBlob.setECCCipherBlob(ECCCipherBlob);
            envelopedKeyBlob.setEncryptedPriKey(src);
            envelopedKeyBlob.setPubKey(ECCPublicKeyBlob);
            envelopedKeyBlob.setSymmAlgID(SMAlgorithm.SGD_SM4_ECB.value());
            // The envelope is imported with the device PIN. A non-SAR_OK result is thrown, then
            // caught and wrapped below along with any other failure.
            ResultCode resultCode = mContainer.SKF_ImportECCKeyPair(securecoreDevice.pin, envelopedKeyBlob);
            if(ResultCode.SAR_OK!=resultCode){
                ImportKeyPairException importKeyPairException = new ImportKeyPairException();
                importKeyPairException.setDetailMessage(resultCode.toString());
                throw importKeyPairException;
            }

        }catch (Exception e) {
            e.printStackTrace();
            throw new ImportKeyPairException(e);
        }
    }

    /**
     * Returns the cached buffer itself without asking the device. ContainerException is thrown
     * when the requested key was never set.
     */
    public byte[] getPubKey(boolean signKey) throws ContainerException {
        if (signKey) {
            if (sm2SignPubKey == null) {
                ContainerException containerException = new ContainerException();
                containerException.setDetailMessage( "公钥不存在");
                throw containerException;
            }
            return sm2SignPubKey;
        } else {
            if (sm2CryptPubKey == null) {
                ContainerException containerException = new ContainerException();
                containerException.setDetailMessage( "公钥不存在");
                throw containerException;
            }
            return sm2CryptPubKey;
        }
    }
    /**
     * Writes little-endian, with the lowest byte first. For example, 256 becomes {0, 1, 0, 0}.
     */
    public byte[] intToByte(int res) {
		byte[] targets = new byte[4];
		targets[0] = (byte) (res & 0xff);// 最低位
		targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
		targets[2] = (byte) ((res >> 16) & 0xff);// 次高位
		targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。
		return targets;
	}
    /**
     * Combines b[0] to b[3] with b[0] as the least significant byte, the byte order intToByte
     * writes.
     */
    public static int byteToInt(byte[] b) {
		return b[0] + 0x00 + (b[1] << 8) + (b[2] << 16) + (b[3] << 24);
	}
	/**
	 * Reads an RSA key buffer of at least 268 bytes: two 4-byte ints at 0 and 4, a 256-byte
	 * modulus at 8 to 263 and a 4-byte exponent at 264 to 267.
	 */
	public static PublicKey byte2publickey(byte[] e) {
		// 内存复制
		int bitLen = byteToInt(e);
		byte[] temp = new byte[4];
		System.arraycopy(e, 4, temp, 0, 4);
		int pubKeySize = byteToInt(temp);
		byte[] temm = new byte[256];
		byte[] teme = new byte[4];
		System.arraycopy(e, 8, temm, 0, 256);
		System.arraycopy(e, 264, teme, 0, 4);

		// modulus and exponent are unsigned big-endian values
		BigInteger m = new BigInteger(1, temm);
		BigInteger em = new BigInteger(1, teme);

		// Builds the key through the platform's RSA KeyFactory. If the algorithm is unavailable or
		// the spec is rejected, the stack trace is printed and null is returned.
		RSAPublicKeySpec ks = new RSAPublicKeySpec(m, em);
			try {
				KeyFactory fact = KeyFactory.getInstance("RSA");
				PublicKey pubKey = fact.generatePublic(ks);
				return pubKey;

			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			} catch (InvalidKeySpecException e2) {
				e2.printStackTrace();
			}
		return null;

	}


}
