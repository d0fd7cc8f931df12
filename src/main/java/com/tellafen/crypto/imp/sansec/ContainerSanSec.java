/*
 * Keeps the key, certificate and public-key state of one container on a DeviceSanSec, and drives
 * the device manager for key generation, signer creation and crypter creation. generateKeyPair
 * fetches a public key or CSR and caches its Base64-decoded bytes; the createSigner overloads open
 * the device, log in and return a SignerSanSec. The createAsymCrypter overloads open and log in,
 * fetch certificate info and unpack its encPrivate blob through getCryptPrivate, which either
 * unwraps it into privateKey or imports a raw key pair into cryptKeyPair. AsymCrypterSanSec later
 * reads privateKey, the SM2 encryption public key and the signing key length from here.
 */
package com.tellafen.crypto.imp.sansec;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;
import com.tellafen.crypto.util.Result;
import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.util.encoders.Base64;

import sansec.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;

public class ContainerSanSec extends ContainerBase {
	/**
	 * Provider name passed to KeyFactory.getInstance in importKeyPair.
	 */
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

	/**
	 * Read by getCert; while either is null, getCert throws NoCertExistException for that role.
	 */
	private X509Certificate signCert = null;
	private X509Certificate cryptCert = null;

	private KeyPair signKeyPair = null;
	private KeyPair cryptKeyPair = null;
	/**
	 * Filled from Base64 text by setSignPubKey and returned by getSignPubKey and getPubKey(true).
	 */
	private byte[] signPubKey = null;
	private byte[] cryptPubKey = null;
	private KeyStore.PrivateKeyEntry signEntry = null;
	private KeyStore.PrivateKeyEntry cryptEntry = null;
	private String signAlias = null;
	private String cryptAlias = null;

	/**
	 * Hold copies made by the setters; the encryption key is what AsymCrypterSanSec encrypts with.
	 */
	private byte[] sm2SignPubKey = null;
	private byte[] sm2CryptPubKey = null;
	/**
	 * Bit lengths that start at 0; getPlainEncrypt reads signKeyLen, so leaving it unset leaves
	 * the coordinate slots zero.
	 */
	private int signKeyLen;
	private int cryptKeyLen;

	private String type;
	/**
	 * Set by importWappedKeyPair from the manager's SM4 result and read by AsymCrypterSanSec when
	 * decrypting.
	 */
	private byte[] privateKey;
	private Context mContext;

	/**
	 * The device goes to ContainerBase, and getDevice() returns it for casting to DeviceSanSec
	 * throughout.
	 */
	public ContainerSanSec(DeviceSanSec device, String type,Context context) {
		super(device);
		this.type = type;
		this.mContext=context;
	}

	@Override
	public String getType() {
		return type;
	}

	public X509Certificate getSignX509Cert() {
		return signCert;
	}

	public void setSignX509Cert(X509Certificate cert) {
		this.signCert = cert;
	}

	public X509Certificate getCryptX509Cert() {
		return cryptCert;
	}

	public void setCryptX509Cert(X509Certificate cert) {
		this.cryptCert = cert;
	}

	/**
	 * Each call wraps the stored certificate in a new CertImp bound to this container.
	 */
	@Override
	public Cert getCert(boolean signer) throws NoCertExistException {
		CertImp cert = null;
		if (signer) {
			if (signCert == null) {
				NoCertExistException e = new NoCertExistException();
				throw e;
			}
			cert = new CertImp(this, signCert);
		} else {
			if (cryptCert == null) {
				NoCertExistException e = new NoCertExistException();
				throw e;
			}
			cert = new CertImp(this, cryptCert);
		}

		return cert;
	}

	/**
	 * Reads d from bytes 0-63, s from 64-127, c2 from 128-159 and c3 from 164-179 of wrappedData,
	 * so the input needs at least 180 bytes; bytes 160-163 are not read.
	 */
	private byte[] decryptWappedSymKey(byte[] wrappedData) throws AsymCryptException {
		try {
			byte d[] = new byte[64];
			byte s[] = new byte[64];
			byte c2[] = new byte[32];
			byte c3[] = new byte[16];
			System.arraycopy(wrappedData, 0, d, 0, 64);
			System.arraycopy(wrappedData, 64, s, 0, 64);
			System.arraycopy(wrappedData, 128, c2, 0, 32);
			System.arraycopy(wrappedData, 164, c3, 0, 16);
			// Builds a DER SEQUENCE of two INTEGERs and two OCTET STRINGs, which getPlainEncrypt
			// turns back into a fixed layout keeping the last keyLen/8 bytes of each integer. With
			// a 256-bit signing key, a 180-byte input becomes 32+32+32+16 = 112 bytes.
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(new DERInteger(d));
			v.add(new DERInteger(s));
			v.add(new DEROctetString(c2));
			v.add(new DEROctetString(c3));
			ASN1Sequence seq = new DERSequence(v);
			byte[] der = seq.getDEREncoded();
			DeviceSanSec dev = (DeviceSanSec) this.getDevice();
			// 解密信封随机因子SymKey（对称密钥）
			Result rel = dev.getManager().decrypt(dev.getUsername(), getPlainEncrypt(der));
			Log.e("test......", "" + rel.getMsg());
			if (rel.getCode().equals("0x00000000")) {
				return (byte[]) rel.getMsg();
			} else {
				AsymCryptException e = new AsymCryptException();
				e.setDetailMessage(rel.getMsg().toString());
				throw e;
			}
		} catch (Exception e) {
			// Every failure, including the exception built above for a non-success code, is
			// replaced by an AsymCryptException made with the no-argument constructor.
			throw new AsymCryptException();
		}
	}

	/**
	 * Output is 96 bytes plus the length of c3: the trimmed x and y right-aligned in 0-31 and
	 * 32-63, the first 32 bytes of c2 at 64, then c3. Parse errors propagate to the caller's
	 * catch.
	 */
	private byte[] getPlainEncrypt(byte[] data) {
		int keyLen = this.getKeyLen(true);
		ASN1OctetString c2 = null, c3 = null;
		byte[] plainEncrypt = null;
		int keyBytes = keyLen / 8;
			ASN1Sequence ciphertext = ASN1Sequence.getInstance(data);
			DERInteger x = DERInteger.getInstance(ciphertext.getObjectAt(0));
			DERInteger y = DERInteger.getInstance(ciphertext.getObjectAt(1));
			c2 = DEROctetString.getInstance(ciphertext.getObjectAt(2));
			c3 = DEROctetString.getInstance(ciphertext.getObjectAt(3));
			plainEncrypt = new byte[32 * 3 + c3.getOctets().length];
			byte[] temp = x.getValue().toByteArray();
			int len = Math.min(temp.length, keyBytes);
			System.arraycopy(temp, temp.length - len, plainEncrypt, 32 - len, len);
			temp = y.getValue().toByteArray();
			len = Math.min(temp.length, keyBytes);
			System.arraycopy(temp, temp.length - len, plainEncrypt, 32 * 2 - len, len);
			System.arraycopy(c2.getOctets(), 0, plainEncrypt, 32 * 2, 32);
			System.arraycopy(c3.getOctets(), 0, plainEncrypt, 32 * 3, c3.getOctets().length);
		return plainEncrypt;
	}

	@Override
	public void importWappedKeyPair(String algo, byte[] wrappedKey, byte[] usedSymKey, byte[] iv)
			throws ImportKeyPairException, AsymCryptException, LoginException, ConnectionException, NoCertExistException, InterruptedException {
		byte[] symKey = decryptWappedSymKey(wrappedKey);
        byte[] key=new byte[32];
        // The SM4 key is bytes 32-63 of usedSymKey, which getCryptPrivate fills from its 64-byte
        // algparam; a shorter array makes arraycopy throw.
        System.arraycopy(usedSymKey,32,key,0, 32);
        Result rel=null;
        DeviceSanSec dev = (DeviceSanSec) this.getDevice();
        rel=dev.getManager().SM4SymDecrypt(key,symKey);
        // On failure the user sees a toast and an ImportKeyPairException is thrown.
        if(rel.getCode().equals("0x00000000")){
            // The decrypted bytes become the private key that AsymCrypterSanSec decrypts with.
            setPrivateKey((byte[])rel.getMsg());
        }else {
            SanSecSynManager.showToast(mContext,rel.getMsg().toString());
            throw new ImportKeyPairException();
        }
	}

	/**
	 * RSA containers decode PKCS#8 and X.509 encodings, and every other type is read as raw SM2
	 * values. The result replaces cryptKeyPair, and any exception, a null type included, becomes
	 * an ImportKeyPairException.
	 */
	@Override
	public void importKeyPair(byte[] privateData, byte[] publicData) throws ImportKeyPairException {
		KeyFactory kf = null;
		PrivateKey prikey = null;
		PublicKey pubkey = null;
		String keyType = getType();
		try {
			if (keyType.equals("RSA")) {
				byte[] pkcs8EncodedPrivateKey = privateData;
				kf = KeyFactory.getInstance("RSA", BC);
				prikey = kf.generatePrivate(new PKCS8EncodedKeySpec(pkcs8EncodedPrivateKey));
				pubkey = kf.generatePublic(new X509EncodedKeySpec(publicData));
				cryptKeyPair = new KeyPair(pubkey, prikey);
			} else {
				SM2KeyPairGenerator.GetParameterSpec();
				// publicData needs at least 132 bytes, with X at bytes 4-67 and Y at 68-131, and
				// privateData needs 64. getCryptPrivate passes 132 and 68 bytes, so only the first
				// 64 private bytes are used.
				byte[] pubkeyX = new byte[64], pubkeyY = new byte[64], prikeyS = new byte[64];
				System.arraycopy(publicData, 4, pubkeyX, 0, 64);
				System.arraycopy(publicData, 68, pubkeyY, 0, 64);
				System.arraycopy(privateData, 0, prikeyS, 0, 64);
				kf = KeyFactory.getInstance("EC", BC);
				prikey = kf.generatePrivate(SM2KeyPairGenerator.CreatePrivateKeySpec(new BigInteger(prikeyS)));
				pubkey = kf.generatePublic(SM2KeyPairGenerator.CreatePublicKeySpec(new BigInteger(pubkeyX), new BigInteger(pubkeyY)));
				cryptKeyPair = new KeyPair(pubkey, prikey);
			}
		} catch (Exception e) {
			throw new ImportKeyPairException();
		}
	}

	/**
	 * True selects signKeyLen and false cryptKeyLen; both read 0 until setKeyLen runs.
	 */
	public int getKeyLen(boolean signer) {
		int keyLen = signKeyLen;
		if (!signer)
			keyLen = cryptKeyLen;
		return keyLen;
	}

	public void setKeyLen(boolean signer, int keyLen) {
		if (signer)
			signKeyLen = keyLen;
		else
			cryptKeyLen = keyLen;
	}
	/**
	 * Stores a copy, so later changes to the caller's array do not reach the container; a null
	 * argument throws NullPointerException. The getters return the stored arrays themselves.
	 */
	public void setSM2SignPubKey(byte[] pubKey) {
		sm2SignPubKey = new byte[pubKey.length];
		System.arraycopy(pubKey, 0, sm2SignPubKey, 0, pubKey.length);
	}

	public void setSM2CryptPubKey(byte[] pubKey) {
		sm2CryptPubKey = new byte[pubKey.length];
		System.arraycopy(pubKey, 0, sm2CryptPubKey, 0, pubKey.length);
	}

	public byte[] getSM2SignPubKey() {
		return sm2SignPubKey;
	}

	public byte[] getSM2CryptPubKey() {
		return sm2CryptPubKey;
	}
	/**
	 * Keeps only the X509Certificate taken from cert; getCert later wraps it again in a new
	 * CertImp.
	 */
	@Override
	public void setCert(boolean signer, Cert cert) {
		if (signer) {
			signCert = cert.getX509Certificate();
		} else {
			cryptCert = cert.getX509Certificate();
		}
	}

	/**
	 * Logs in first if the device is not logged in. A key length of 1024 or 2048 requests a CSR
	 * and any other value requests a public key. On success the returned text is Base64-decoded
	 * into signPubKey and also handed to the manager's setPubKey; a failing code becomes a
	 * LoginException carrying the message.
	 */
	@Override
	public void generateKeyPair(int keyLen) throws LoginException, ConnectionException {
			DeviceSanSec device = (DeviceSanSec) this.getDevice();
			if (!device.isLogined()) {
				device.login();
			}
			if (keyLen != 1024 && keyLen != 2048) {
				// This branch throws without showing a toast.
				Result rel = device.getManager().getPubKey(device.getUsername(), keyLen);
				if(rel.getCode().equals("0x00000000")) {
					this.setSignPubKey(rel.getMsg().toString());
					device.getManager().setPubKey(rel.getMsg().toString());
				}else {
					LoginException e = new LoginException();
					e.setDetailMessage(rel.getMsg().toString());
					throw e;
				}
			} else {
				Result rel= device.getManager().getCSR(device.getUsername(), keyLen);
				if(rel.getCode().equals("0x00000000")) {
					this.setSignPubKey(rel.getMsg().toString());
					device.getManager().setPubKey(rel.getMsg().toString());
				}else{
					// A CSR failure shows a toast and throws, like the SM2 branch.
					SanSecSynManager.showToast(mContext, ""+rel.getMsg().toString());
					LoginException e = new LoginException();
					e.setDetailMessage(rel.getMsg().toString());
					throw e;
				}
			}
	}

	public byte[] getSignPubKey() {
		return signPubKey;
	}

	public void setSignPubKey(String signPubKey) {
		this.signPubKey = Base64.decode(signPubKey);
	}

	

	public byte[] getcryptPubKey() {
		
		return cryptPubKey;
	}

	

	public void setcryptPubKey(byte[] cryptPubKey) {
	}
	/**
	 * Returns the cached array itself; a missing key gives a ContainerException with the message
	 * 公钥不存在.
	 */
	@Override
	public byte[] getPubKey(boolean sign) throws ContainerException {
		byte[] pubKey = null;
		if (sign) {
			if (signPubKey == null) {
				ContainerException e = new ContainerException();
				e.setDetailMessage("公钥不存在");
				throw e;
			}
			pubKey = signPubKey;
		} else {
			if (cryptPubKey == null) {
				ContainerException e = new ContainerException();
				e.setDetailMessage("公钥不存在");
				throw e;
			}
			pubKey = cryptPubKey;
		}
		return pubKey;
	}

	/**
	 * Maps the container type to one algorithm name; any other type gives an empty array.
	 */
	@Override
	public String[] supportSignAlgs() {
		String[] algs;
		if (this.type == "SM2")
			algs = new String[] { "SM3WithSM2" };
		else if (this.type == "RSA")
			algs = new String[] { "SHA1WithRSA" };
		else
			algs = new String[] {};
		return algs;
	}

	/**
	 * 创建签名的服务
	 * 
	 * @throws InterruptedException
	 */
	@Override
	public Signer createSigner(String alg) throws SignException, DeviceException, LoginException, InterruptedException,NoCertExistException,CertException {
		// Logs in before opening the device, and an open failure is wrapped in SignException. Each
		// branch below requires isLogined, or throws LoginException with 证书登录错误, and wraps any
		// SignerSanSec constructor failure in SignException.
		login();
		try {
			if(!this.getDevice().isOpened()){
				this.getDevice().open();
			}
		} catch (DeviceOpenException e) {
			e.printStackTrace();
			throw new SignException(e);
		}
		if (isPubDev(this.mContext)) { // 如果是pin码
			if (!this.getDevice().isLogined()) {
				LoginException e = new LoginException();
				e.setDetailMessage("证书登录错误");
				throw e;
			}
			try {
				return new SignerSanSec(this, alg, type,this.mContext);
			} catch (Exception e) {
				throw new SignException(e);
			}
		}else{//不是pin码
			// Before the login check, the next line blocks the calling thread by spinning on the
			// static DeviceSanSec.threadstatus until another thread sets it true.
			if (this.getDevice().isBiometricSettingEnable(mContext)) {//如果是指纹
				while(!DeviceSanSec.threadstatus);
				if (!this.getDevice().isLogined()) {
					LoginException e = new LoginException();
					e.setDetailMessage("证书登录错误");
					throw e;
				}
				try {
					return new SignerSanSec(this, alg, type,this.mContext);
				} catch (Exception e) {
					throw new SignException(e);
				}
			}else{   //如果是本地设置密码
				if (!this.getDevice().isLogined()) {
					LoginException e = new LoginException();
					e.setDetailMessage("证书登录错误");
					throw e;
				}
				try {
					return new SignerSanSec(this, alg, type,this.mContext);
				} catch (Exception e) {
					throw new SignException(e);
				}
			}
		}
	}
	/**
	 * 创建签名的服务
	 * 
	 * @throws InterruptedException
	 */
	@Override
	public Signer createSigner(String alg, Context context) throws SignException, LoginException, DeviceException, InterruptedException,NoCertExistException, CertException {
		// Login receives the given context, but isPubDev and the biometric check below still use
		// the stored mContext.
		login(context);
		try {
			if(!this.getDevice().isOpened()){
				this.getDevice().open();
			}
		} catch (DeviceOpenException e) {
			e.printStackTrace();
			throw new SignException(e);
		}
		if (isPubDev(this.mContext)) { // 如果是pin码
			if (!this.getDevice().isLogined()) {
				LoginException e = new LoginException();
				e.setDetailMessage("证书登录错误");
				throw e;
			}
			try {
				return new SignerSanSec(this, alg, type,this.mContext);
			} catch (Exception e) {
				throw new SignException(e);
			}
		}else{//不是pin码
			if (this.getDevice().isBiometricSettingEnable(mContext)) {//如果是指纹
				while(!DeviceSanSec.threadstatus);
				if (!this.getDevice().isLogined()) {
					LoginException e = new LoginException();
					e.setDetailMessage("证书登录错误");
					throw e;
				}
				try {
					return new SignerSanSec(this, alg, type,this.mContext);
				} catch (Exception e) {
					throw new SignException(e);
				}
			}else{   //如果是本地设置密码
				if (!this.getDevice().isLogined()) {
					LoginException e = new LoginException();
					e.setDetailMessage("证书登录错误");
					throw e;
				}
				try {
					return new SignerSanSec(this, alg, type,this.mContext);
				} catch (Exception e) {
					throw new SignException(e);
				}
			}
		}
	}
	/**
	 * Logs in through the listener and has no isPubDev branch; only the biometric wait and the
	 * login check decide the outcome.
	 */
	@Override
	public Signer createSigner(String alg, LoginResultListener listener) throws SignException, LoginException, DeviceException, InterruptedException,NoCertExistException, CertException  {
		login(listener);
		try {
			if(!this.getDevice().isOpened()){
				this.getDevice().open();
			}
		} catch (DeviceOpenException e) {
			e.printStackTrace();
			throw new SignException(e);
		}
		if (this.getDevice().isBiometricSettingEnable(mContext)) {//如果是指纹
			while(!DeviceSanSec.threadstatus);
			if (!this.getDevice().isLogined()) {
				LoginException e = new LoginException();
				e.setDetailMessage("证书登录错误");
				throw e;
			}
			try {
				return new SignerSanSec(this, alg, type,this.mContext);
			} catch (Exception e) {
				throw new SignException(e);
			}
		}else{   //如果是本地设置密码
			if (!this.getDevice().isLogined()) {
				LoginException e = new LoginException();
				e.setDetailMessage("证书登录错误");
				throw e;
			}
			try {
				return new SignerSanSec(this, alg, type,this.mContext);
			} catch (Exception e) {
				throw new SignException(e);
			}
		}
	}

	/**
	 * The flag type is the encrypt flag passed to AsymCrypterSanSec, not the container type, which
	 * is "SM2" here. Open failures become ConnectionException. A PIN device logs in with the crypt
	 * password; otherwise only decryption logs out and logs in again.
	 */
	@Override
	public AsymCrypter createAsymCrypter(boolean type) throws AsymCryptException, LoginException, DeviceException, NoCertExistException, InterruptedException,CertException {
		try {
			if(!this.getDevice().isOpened()){
				this.getDevice().open();
			}
		}catch (Exception e){
			throw new ConnectionException(e);
		}
		if(isPubDev(mContext)) { // 如果是pin码
			this.getDevice().login(this.getDevice().getCryptPwd());
		}else{
			if(!type) {
				this.getDevice().logout();
				this.login();
			}
		}
		try {
			// A non-success code throws an AsymCryptException that carries the manager's message.
			Result rel = ((DeviceSanSec) (this.getDevice())).getManager().getCert(((DeviceSanSec)(this.getDevice())).getUsername());
			if (!rel.getCode().equals("0x00000000")) {
				AsymCryptException e = new AsymCryptException();
				e.setDetailMessage("" + rel.getMsg());
				throw e;
			}
			CertInfoDataBean cb = (CertInfoDataBean) rel.getMsg();
			// Import failures abort the creation of a decrypter.
			getCryptPrivate(cb.info.encPrivate);
		} catch (ImportKeyPairException e) {
			e.printStackTrace();
			if (!type) {
				throw new AsymCryptException(e);
			}
		} catch (SymCryptException e) {
			e.printStackTrace();
		}
		try {
			return new AsymCrypterSanSec(this, "SM2", type,this.mContext);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}
	/**
	 * Login receives the given context, but isPubDev still uses the stored mContext.
	 */
	@Override
	public AsymCrypter createAsymCrypter(boolean type, Context context) throws AsymCryptException, LoginException, DeviceException,NoCertExistException, InterruptedException,CertException {
		try {
			if(!this.getDevice().isOpened()){
				this.getDevice().open();
			}
		}catch (Exception e){
			throw new ConnectionException(e);
		}
		if(isPubDev(mContext)) { // 如果是pin码
			this.getDevice().login(this.getDevice().getCryptPwd());
		}else{
			if(!type) {
				this.getDevice().logout();
				this.login(context);
			}
		}
		try {
			Result rel = ((DeviceSanSec) (this.getDevice())).getManager().getCert(((DeviceSanSec)(this.getDevice())).getUsername());
			if (!rel.getCode().equals("0x00000000")) {
				AsymCryptException e = new AsymCryptException();
				e.setDetailMessage("" + rel.getMsg());
				throw e;
			}
			CertInfoDataBean cb = (CertInfoDataBean) rel.getMsg();
			getCryptPrivate(cb.info.encPrivate);
		} catch (ImportKeyPairException e) {
			e.printStackTrace();
			if (!type) {
				throw new AsymCryptException(e);
			}
		} catch (SymCryptException e) {
			e.printStackTrace();
		}
		try {
			return new AsymCrypterSanSec(this, "SM2", type,this.mContext);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}
	/**
	 * Has no isPubDev branch: decryption logs out and logs in through the listener, while
	 * encryption does no login here.
	 */
	@Override
	public AsymCrypter createAsymCrypter(boolean type, LoginResultListener listener) throws AsymCryptException, LoginException, DeviceException,InterruptedException,NoCertExistException,CertException {
		try {
			if(!this.getDevice().isOpened()){
				this.getDevice().open();
			}
		}catch (Exception e){
			throw new ConnectionException(e);
		}
		if(!type) {
			this.getDevice().logout();
			this.login(listener);
		}
		try {
			Result rel = ((DeviceSanSec) (this.getDevice())).getManager().getCert(((DeviceSanSec)(this.getDevice())).getUsername());
			if (!rel.getCode().equals("0x00000000")) {
				AsymCryptException e = new AsymCryptException();
				e.setDetailMessage("" + rel.getMsg());
				throw e;
			}
			CertInfoDataBean cb = (CertInfoDataBean) rel.getMsg();
			getCryptPrivate(cb.info.encPrivate);
		} catch (ImportKeyPairException e) {
			e.printStackTrace();
			if (!type) {
				throw new AsymCryptException(e);
			}
		} catch (SymCryptException e) {
			e.printStackTrace();
		}
		try {
			return new AsymCrypterSanSec(this, "SM2", type,mContext);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}


	public byte[] getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}
	/**
	 * Decodes Base64 and accepts two lengths. For 388 bytes, bytes 4-7 are a tag, 12-75 algparam,
	 * 76-207 the 132-byte public key and 208-387 the 180-byte wrapped private key, and only the
	 * tag 1,4,0,0 leads to an import. For 200 bytes, 0-131 are the public key and 132-199 the
	 * private key. Any other length or tag imports nothing and returns normally, leaving
	 * privateKey and cryptKeyPair unchanged.
	 */
	private void getCryptPrivate(String encPrivate) throws ImportKeyPairException, LoginException, ConnectionException, SymCryptException, AsymCryptException, NoCertExistException, InterruptedException {
		byte[] encdata = Base64.decode(encPrivate);
		byte[] sm2pubkey = new byte[132];
		byte[] sm2prikey = new byte[68];
		byte[] iv = new byte[4];
		byte[] algparam = new byte[64];
		byte[] priEncKey = new byte[180];
		if (encdata.length == 388) {
			System.arraycopy(encdata, 4, iv, 0, 4);
			System.arraycopy(encdata, 12, algparam, 0, 64);
			System.arraycopy(encdata, 76, sm2pubkey, 0, 132);
			System.arraycopy(encdata, 208, priEncKey, 0, 180);
			if (iv[0] == 1 && iv[1] == 4 && iv[2] == 0 && iv[3] == 0) {

				// sm2pubkey goes in the iv position and algparam as usedSymKey.
				this.importWappedKeyPair("SMS4/ECB/NoPadding", priEncKey, algparam, sm2pubkey);
			}
		} else if (encdata.length == 200) {
			System.arraycopy(encdata, 0, sm2pubkey, 0, 132);
			System.arraycopy(encdata, 132, sm2prikey, 0, 68);
			this.importKeyPair(sm2prikey, sm2pubkey);
		}

	}
	
}
