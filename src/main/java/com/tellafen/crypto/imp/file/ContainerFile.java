/*
 * Implements a key container whose keys and certificates live in the Java KeyStore of a DeviceFile
 * device, with RSA or SM2 code paths chosen by a type string. Key material enters through
 * generateKeyPair or importKeyPair, the latter also reached after unwrapping in
 * importWappedKeyPair. In the RSA case these store the private key with a freshly made self-signed
 * certificate under a fixed alias and rewrite the keystore file. setCert later re-files an entry
 * under the certificate's serial number. Signing and asymmetric crypt operations log in through
 * the base class, lazily load and cache the private key entry by alias, and wrap JCA or
 * BouncyCastle engines.
 */
package com.tellafen.crypto.imp.file;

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
import com.tellafen.crypto.exception.NotFindObjectException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;
import com.tellafen.crypto.util.LogUtil;
import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;
import com.tellafen.ext.crypto.sm4.SM4Engine;
import com.tellafen.ext.signature.sm2.SM2DefaultSigner;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;

import org2.bouncycastle.asn1.ASN1Encodable;
import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.asn1.x509.DigestInfo;
import org2.bouncycastle.asn1.x509.GeneralName;
import org2.bouncycastle.asn1.x509.GeneralNames;
import org2.bouncycastle.asn1.x509.KeyPurposeId;
import org2.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org2.bouncycastle.asn1.x9.X9ECParameters;
import org2.bouncycastle.crypto.AsymmetricBlockCipher;
import org2.bouncycastle.crypto.BlockCipher;
import org2.bouncycastle.crypto.InvalidCipherTextException;
import org2.bouncycastle.crypto.encodings.PKCS1Encoding;
import org2.bouncycastle.crypto.engines.RSABlindedEngine;
import org2.bouncycastle.crypto.params.ECDomainParameters;
import org2.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org2.bouncycastle.crypto.params.KeyParameter;
import org2.bouncycastle.crypto.params.RSAKeyParameters;
import org2.bouncycastle.jce.X509KeyUsage;
import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.jce.provider.JCEECPrivateKey;
import org2.bouncycastle.util.encoders.Base64;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Tracks at most one signing key and one encryption key; for each role the certificate, alias,
 * cached keystore entry and in-memory key pair are separate fields that are not kept in step with
 * each other automatically.
 */
public class ContainerFile extends ContainerBase {
	/**
	 * Algorithm family; the exact string RSA selects the RSA paths in most methods, and other
	 * values fall through to the SM2 paths.
	 */
	private String type;
	/**
	 * Certificates are set only from outside through the setters; they drive hasCert, getCert and
	 * getContainerSubjectName, and cryptCert also supplies the public key used when encrypting.
	 */
	private X509Certificate signCert;
	private X509Certificate cryptCert;
	/**
	 * Keystore aliases used by getSignEntry and getCryptEntry to load the private key entries on
	 * first use.
	 */
	private String signAlias;
	private String cryptAlias;
	/**
	 * Cached entries; once non-null they are returned without consulting the keystore again, so
	 * alias changes made after loading have no effect.
	 */
	private KeyStore.PrivateKeyEntry signEntry;
	private KeyStore.PrivateKeyEntry cryptEntry;
	private X509Certificate rootCert;
	
	/**
	 * Key pairs created or imported in this instance; getPubKey reads only these, and setCert
	 * prefers their private keys over the stored entries.
	 */
	private KeyPair signKeyPair;
	private KeyPair cryptKeyPair;
	/**
	 * Name of the BouncyCastle provider registered in the static block, used for key generation
	 * and key factories.
	 */
	private static final String BC = org2.bouncycastle.jce.provider.BouncyCastleProvider.PROVIDER_NAME;
	
	/**
	 * Defaults to the RSA family.
	 */
	public ContainerFile(Device device) {
		super(device);
		type = "RSA";
	}
	
	public ContainerFile(Device device, String type) {
		super(device);
		this.type = type;
	}
	
	public String getSignAlias() {
		return this.signAlias;
	}
	
	public void setSignAlias(String alias) {
		this.signAlias = alias;
	}
	
	public String getCryptAlias() {
		return this.cryptAlias;
	}
	
	public void setCryptAlias(String alias) {
		this.cryptAlias = alias;
	}
	
	public X509Certificate getSignCert() {
		return this.signCert;
	}
	
	public void setSignCert(X509Certificate signCert) {
		this.signCert = signCert;
	}
	
	public X509Certificate getCryptCert() {
		return this.cryptCert;
	}
	
	public void setCryptCert(X509Certificate cryptCert) {
		this.cryptCert = cryptCert;
	}
	
	 /**
	  * Prefers the sign certificate's subject, then the crypt certificate's, and returns an empty
	  * string when neither is set.
	  */
	 public String getContainerSubjectName(){
		if(this.signCert!=null){
	    	return this.signCert.getSubjectDN().toString();	    	
		}else if(this.cryptCert!=null){
			return this.cryptCert.getSubjectDN().toString();
	    }else{
	    	return "";
	    }				
	}
	
	 
	public boolean hasCert(boolean isSign) {
		if (isSign) {
			return (this.signCert == null) ? false : true;
		}
		return (this.cryptCert == null) ? false : true;
	}
	
	@Override
	public String getType() {
		return this.type;
	}
	
	/**
	 * A missing sign certificate throws NoCertExistException, but a missing crypt certificate
	 * yields null instead.
	 */
	@Override
	public Cert getCert(boolean isSign) throws NoCertExistException {
		if (isSign) {
			if (this.signCert == null) { 
				throw new NoCertExistException();
			}
			return new CertImp(this, this.signCert);
		}
		return (this.cryptCert == null) ? null : new CertImp(this, this.cryptCert);
	}
	
	/**
	 * Loads the signing entry from the device keystore on first call, using the device password as
	 * the entry password, and caches it. Returns null when no alias is set and also when the
	 * lookup fails, because every exception is swallowed; an entry of another kind fails the cast
	 * and ends the same way.
	 */
	public KeyStore.PrivateKeyEntry getSignEntry() {
		if (this.signEntry == null && this.signAlias != null) {
			DeviceFile devFile = (DeviceFile) this.getDevice();
			try {
				this.signEntry = (KeyStore.PrivateKeyEntry) devFile.getKeyStore().getEntry(this.signAlias, new KeyStore.PasswordProtection(devFile.getPassword().toCharArray()));
			} catch (Exception e) { 
			}
		}
		return this.signEntry;
	}
	
	/**
	 * Same lazy load and caching as getSignEntry, applied to the encryption entry.
	 */
	public KeyStore.PrivateKeyEntry getCryptEntry() {
		if (this.cryptEntry == null && this.cryptAlias != null) {
			DeviceFile devFile = (DeviceFile) this.getDevice();
			try {
				this.cryptEntry = (KeyStore.PrivateKeyEntry) devFile.getKeyStore().getEntry(this.cryptAlias, new KeyStore.PasswordProtection(devFile.getPassword().toCharArray()));
			} catch (Exception e) { 
			}
		}
		return this.cryptEntry;
	}
	
	/* ***************************
	 *      签名相关函数
	 * ***************************/
	@Override
	public String[] supportSignAlgs() {
		// Only an exact match on RSA gives the RSA algorithm; every other type reports the SM2
		// one.
		if (this.type.equals("RSA")) {
			return new String[] { "SHA1WithRSA" };
		}
		return new String[] { "SM3WithSM2" };
	}
	
	/**
	 * Logs in, then initialises a JCA Signature for alg with the signing key. alg is resolved
	 * through the default provider lookup, so it must name an algorithm that an installed provider
	 * supports for this key type. A null entry becomes SignException before any Signature is
	 * created.
	 */
	@Override
	public Signer createSigner(String alg) throws SignException,LoginException,InterruptedException,DeviceException,NoCertExistException,CertException {
		this.login();
		KeyStore.PrivateKeyEntry entry = this.getSignEntry();
		if (entry == null) {
			throw new SignException(new NotFindObjectException("签名密钥"));
		}
		try {
			Signature signature = Signature.getInstance(alg);
			signature.initSign(entry.getPrivateKey());
			return new SignerFile(signature);
		} catch (NoSuchAlgorithmException e) {
			throw new SignException(e);
		} catch (InvalidKeyException e) {
			throw new SignException(e);
		}
	}
	
	/**
	 * Identical to the no-argument variant, except that login is driven by the given Android
	 * Context.
	 */
	@Override
	public Signer createSigner(String alg, Context context) throws SignException,LoginException,DeviceException,InterruptedException,NoCertExistException,CertException {
		this.login(context);
		KeyStore.PrivateKeyEntry entry = this.getSignEntry();
		if (entry == null) {
			throw new SignException(new NotFindObjectException("签名密钥"));
		}
		try {
			Signature signature = Signature.getInstance(alg);
			signature.initSign(entry.getPrivateKey());
			return new SignerFile(signature);
		} catch (NoSuchAlgorithmException e) {
			throw new SignException(e);
		} catch (InvalidKeyException e) {
			throw new SignException(e);
		}
	}
	
	/**
	 * Same as the other createSigner overloads, with login reported through the listener; a
	 * missing entry gets a plain Throwable as its cause.
	 */
	@Override
	public Signer createSigner(String alg, ContainerBase.LoginResultListener listener)
			throws SignException,LoginException,InterruptedException,DeviceException,NoCertExistException,CertException {
		this.login(listener);
		KeyStore.PrivateKeyEntry entry = this.getSignEntry();
		if (entry == null) {
			throw new SignException(new Throwable("找不到签名秘钥"));
		}
		try {
			Signature signature = Signature.getInstance(alg);
			signature.initSign(entry.getPrivateKey());
			return new SignerFile(signature);
		} catch (NoSuchAlgorithmException e) {
			throw new SignException(e);
		} catch (InvalidKeyException e) {
			throw new SignException(e);
		}
	}
	

	/* ***********************
	 *    直接完成签名操作
	 * **********************/
	@Override
	public byte[] signHash(byte[] data) throws SignException,ConnectionException,LoginException,NoCertExistException,InterruptedException {
		// Signs a precomputed hash rather than raw data. If no signing entry can be loaded in
		// either branch, control reaches the bare SignException below. DeviceException and
		// CertException from login are rewrapped as SignException, while LoginException propagates
		// unchanged.
		try {
			if ("RSA".equals(this.type)) {
				this.login();
				KeyStore.PrivateKeyEntry entry = this.getSignEntry();
				if (entry != null) {
					// PKCS1Encoding in encrypt mode with a private key applies block-type-1
					// padding, as PKCS#1 v1.5 signing requires; RSABlindedEngine performs the raw
					// private-key exponentiation.
					AsymmetricBlockCipher engine = new PKCS1Encoding(new RSABlindedEngine());
					RSAPrivateKey rsakey = (RSAPrivateKey)entry.getPrivateKey();
					// Only the modulus and private exponent are passed, so the engine uses the
					// plain exponent rather than CRT parameters; the cast assumes the stored key
					// is an RSA key.
					RSAKeyParameters rsaParam = new RSAKeyParameters(true, rsakey.getModulus(), rsakey.getPrivateExponent());
					engine.init(true, rsaParam);
					// 构造SHA1摘要
					AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, DERNull.INSTANCE);
					// data is embedded as-is as the digest, so it must already be a 20-byte SHA-1
					// hash. For example, a 20-byte digest gives a 35-byte DigestInfo, which a
					// 2048-bit key pads and signs into a 256-byte signature.
					DigestInfo digestInfo = new DigestInfo(hashAlg, data);
					byte[] buffer = digestInfo.getDEREncoded();
					// 用私钥计算签名值
					data = engine.processBlock(buffer, 0, buffer.length);
					return data;
				}
			} else {
				this.login();
				KeyStore.PrivateKeyEntry entry = this.getSignEntry();
				if (entry != null) {
					SM2DefaultSigner signer = new SM2DefaultSigner();
					// The cast assumes the entry holds a BouncyCastle EC private key. Only its
					// scalar D is used, combined with the SM2 curve domain built from the named
					// curve rather than from the key's own parameters.
					JCEECPrivateKey priKey = (JCEECPrivateKey)entry.getPrivateKey();
					X9ECParameters ecParams = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
					ECDomainParameters domainParameters = new ECDomainParameters(ecParams.getCurve(), ecParams.getG(), ecParams.getN());
					ECPrivateKeyParameters param = new ECPrivateKeyParameters(priKey.getD(), domainParameters);
					signer.init(true, param);
					// 签名，生成sig{R, S};
					BigInteger[] sig = signer.generateSignature(data);
					// The signature is returned as a DER SEQUENCE of two INTEGERs, r then s.
					return new DERSequence(new ASN1Encodable[]{new DERInteger(sig[0]), new DERInteger(sig[1])}).getDEREncoded();
				}
			}
			throw new SignException();
		} catch (InvalidCipherTextException e) {
			throw new SignException(e);
		} catch (DeviceException e) {
			e.printStackTrace();
			throw new SignException(e);
		} catch (CertException e) {
			e.printStackTrace();
			throw new SignException(e);
		}
	}
	
	/* ***************************
	 *      非对称加解密相关函数
	 * ***************************/
	@Override
	public AsymCrypter createAsymCrypter(boolean isEncrypt, ContainerBase.LoginResultListener listener) 
			throws AsymCryptException,LoginException,InterruptedException,DeviceException,NoCertExistException,CertException {
		// Only decryption, which needs the private key, triggers a login. The check below then
		// refuses both directions when the device is not logged in, so encryption with the public
		// key is refused as well.
		if (!isEncrypt) {
			this.login(listener);
		}
		if (!this.getDevice().isLogined()) {
			LoginException exception = new LoginException();
			exception.setDetailMessage("指纹登录取消");
			throw exception;
		}
		try {
			Cipher cipher;
			if (this.type.equals("RSA")) {
				// RSA uses the default provider lookup, while the SM2 cipher is requested from a
				// provider named BC2, which must be installed for that path.
				cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			} else {
				cipher = Cipher.getInstance("SM2", "BC2");
			}
			if (isEncrypt) {
				// Encryption takes the public key from cryptCert, so setCryptCert must have been
				// called first; decryption needs a loadable crypt entry. Either one being null
				// ends in the catch below as AsymCryptException.
				cipher.init(Cipher.ENCRYPT_MODE, cryptCert.getPublicKey());
			} else {
				cipher.init(Cipher.DECRYPT_MODE, this.getCryptEntry().getPrivateKey());
			}
			return new AsymCrypterFile(cipher);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}
	
	@Override
	public AsymCrypter createAsymCrypter(boolean isEncrypt) 
			throws AsymCryptException,LoginException,InterruptedException,DeviceException,NoCertExistException,CertException {
		// Unlike the listener overload, this one makes no logged-in check afterwards, so
		// encryption needs no login at all.
		if (!isEncrypt) {
			this.login();
		}
		try {
			Cipher cipher;
			if (this.type.equals("RSA")) {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			} else {
				cipher = Cipher.getInstance("SM2", "BC2");
			}
			if (isEncrypt) {
				cipher.init(Cipher.ENCRYPT_MODE, cryptCert.getPublicKey());
			} else {
				cipher.init(Cipher.DECRYPT_MODE, this.getCryptEntry().getPrivateKey());
			}
			return new AsymCrypterFile(cipher);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}
	
	@Override
	public AsymCrypter createAsymCrypter(boolean isEncrypt, Context context) 
			throws AsymCryptException,LoginException,DeviceException,InterruptedException,NoCertExistException,CertException {
		// Same flow as the no-Context overload, except that decryption logs in through the
		// Context.
		if (!isEncrypt) {
			this.login(context);
		}
		try {
			Cipher cipher;
			if (this.type.equals("RSA")) {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			} else {
				cipher = Cipher.getInstance("SM2", "BC2");
			}
			if (isEncrypt) {
				cipher.init(Cipher.ENCRYPT_MODE, cryptCert.getPublicKey());
			} else {
				cipher.init(Cipher.DECRYPT_MODE, this.getCryptEntry().getPrivateKey());
			}
			return new AsymCrypterFile(cipher);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}
	
	@Override
	public void setCert(boolean isSign, Cert cert) throws ImportCertException,LoginException {
		// Binds an issued certificate to the existing private key and files the entry under the
		// certificate's serial number, written as a decimal string.
		try {
			// Logs in only if needed. A LoginException is rethrown as a new LoginException, while
			// any other failure in the method becomes ImportCertException.
			if (!this.getDevice().isLogined()) {
				this.login();
			}
			DeviceFile deviceFile = (DeviceFile) this.getDevice();
			//获取证书
			X509Certificate[] cers = new X509Certificate[]{cert.getX509Certificate()};
			if (isSign) {
				if (deviceFile.getKeyStore().containsAlias("signPriKey")) {
					// The new entry is built before signPriKey is deleted because getSignEntry may
					// still need to read that alias when there is no in-memory key pair and no
					// cached entry. The pair from generateKeyPair is preferred when present.
					KeyStore.PrivateKeyEntry newEntry = new KeyStore.PrivateKeyEntry((this.signKeyPair!=null)?this.signKeyPair.getPrivate():this.getSignEntry().getPrivateKey(), cers);
					//先删除固有的别名
					deviceFile.getKeyStore().deleteEntry("signPriKey");
					// The cached entry is replaced, but signAlias keeps its old value; later
					// getSignEntry calls return this cached entry without any alias lookup.
					this.signEntry = newEntry;
					//传入序列号
					deviceFile.getKeyStore().setEntry(cert.getSerialNumber().toString(), this.signEntry, 
							new KeyStore.PasswordProtection(deviceFile.getPassword().toCharArray()));
				} else {
					// Without a signPriKey alias nothing is deleted, so an entry under a previous
					// alias stays in the keystore alongside the new one.
					this.signEntry = new KeyStore.PrivateKeyEntry((this.signKeyPair!=null)?this.signKeyPair.getPrivate():this.getSignEntry().getPrivateKey(), cers);
					deviceFile.getKeyStore().setEntry(cert.getSerialNumber().toString(), this.signEntry, 
							new KeyStore.PasswordProtection(deviceFile.getPassword().toCharArray()));
				}
			} else {
				if (deviceFile.getKeyStore().containsAlias("cryptPriKey")) {
					// Same rebuild-then-delete order as the signing branch, using the crypt key
					// pair or the crypt entry.
					KeyStore.PrivateKeyEntry newEntry = new KeyStore.PrivateKeyEntry((this.cryptKeyPair!=null)?this.cryptKeyPair.getPrivate():this.getCryptEntry().getPrivateKey(), cers);
					//先删除固有的别名
					deviceFile.getKeyStore().deleteEntry("cryptPriKey");
					this.cryptEntry = newEntry;
					//传入序列号
					deviceFile.getKeyStore().setEntry(cert.getSerialNumber().toString(), this.cryptEntry, 
							new KeyStore.PasswordProtection(deviceFile.getPassword().toCharArray()));
				} else {
					this.cryptEntry = new KeyStore.PrivateKeyEntry((this.cryptKeyPair!=null)?this.cryptKeyPair.getPrivate():this.getCryptEntry().getPrivateKey(), cers);
					deviceFile.getKeyStore().setEntry(cert.getSerialNumber().toString(), this.cryptEntry, 
							new KeyStore.PasswordProtection(deviceFile.getPassword().toCharArray()));
				}
			}
			//写入密钥库文件
			deviceFile.getKeyStore().store(new FileOutputStream(new File(deviceFile.getPath())), "123456".toCharArray());
			// After the keystore file is written, the device configuration is rewritten, reusing
			// the soPassword read from the current configuration and the current device password.
			deviceFile.writeSoConfig(deviceFile.readSoConfig().getString("soPassword"), deviceFile.getPassword(), true, 6);
		} catch (LoginException loginE) {
			loginE.printStackTrace();
			throw new LoginException(loginE);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ImportCertException(e);
		} 
	}
	
	@Override
	public void generateKeyPair(int keyLen) throws GenKeyPairException,LoginException {
		// keyLen is used only for RSA; the SM2 branch ignores it and takes its curve from the SM2
		// parameter spec.
		try {
			if (!this.getDevice().isLogined()) {
				this.login();
			}
			DeviceFile deviceFile = (DeviceFile) this.getDevice();
			if (this.type.equalsIgnoreCase("RSA")) {
				// RSA: generates the signing pair, wraps its public key in a self-signed
				// certificate and stores the private key under signPriKey, protected by the device
				// password. It writes the keystore file and only then records the alias. An
				// already cached signEntry is not cleared here.
				KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", BC);
				keyPairGenerator.initialize(keyLen);
				this.signKeyPair = keyPairGenerator.generateKeyPair();
				// 生成证书
				this.rootCert = this.makeCert(this.signKeyPair);
				X509Certificate[] certs = new X509Certificate[]{this.rootCert};
				deviceFile.getKeyStore().setKeyEntry("signPriKey", this.signKeyPair.getPrivate(), deviceFile.getPassword().toCharArray(), certs);
				deviceFile.getKeyStore().store(new FileOutputStream(new File(deviceFile.getPath())), "123456".toCharArray());
				this.signAlias = "signPriKey";
			} else {
				// SM2: the pair is kept only in memory. Nothing is written to the keystore and
				// signAlias is unchanged, so getSignEntry does not see this key, while getPubKey
				// and decryptWappedSymKey do.
				KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", BC);
				keyPairGenerator.initialize(SM2KeyPairGenerator.GetParameterSpec());
				this.signKeyPair = keyPairGenerator.generateKeyPair();
			}
		} catch (LoginException loginE) {
			loginE.printStackTrace();
			throw new LoginException(loginE);
		} catch (Exception e) {
			e.printStackTrace();
			throw new GenKeyPairException(e);
		}
	}

	/**
	 * 解封装数字信封
	 */
	private byte[] decryptWappedSymKey(byte[] envelope) throws AsymCryptException {
		// Reads fixed-offset fields from the envelope: X at 0 and Y at 64 (64 bytes each), the
		// 32-byte ciphertext at 128 and the 16-byte hash at 164. Bytes 160 to 163 are skipped, and
		// the envelope must hold at least 180 bytes, or arraycopy fails.
		try {
			byte[] xcoordinate = new byte[64];
			byte[] ycoordinate = new byte[64];
			byte[] chipher = new byte[32];
			byte[] hashvalue = new byte[16];
			System.arraycopy(envelope, 0, xcoordinate, 0, 64);
			System.arraycopy(envelope, 64, ycoordinate, 0, 64);
			System.arraycopy(envelope, 128, chipher, 0, 32);
			System.arraycopy(envelope, 164, hashvalue, 0, 16);
			ASN1EncodableVector encVector = new ASN1EncodableVector();
			// The fields are re-encoded as a DER SEQUENCE of two INTEGERs and two OCTET STRINGs,
			// which is the input given to the BC2 SM2 cipher for decryption.
			encVector.add(new DERInteger(xcoordinate));
			encVector.add(new DERInteger(ycoordinate));
			encVector.add(new DEROctetString(chipher));
			encVector.add(new DEROctetString(hashvalue));
			byte[] cipher = new DERSequence(encVector).getDEREncoded();
			Cipher cipherIns = Cipher.getInstance("SM2", "BC2");
			// Decrypts with the in-memory signing key pair, so generateKeyPair must have produced
			// it in this instance; if not, the null access is caught and reported like any other
			// failure.
			cipherIns.init(Cipher.DECRYPT_MODE, this.signKeyPair.getPrivate());
			return new AsymCrypterFile(cipherIns).crypt(cipher);
		} catch (Exception e) {
			// The cause is dropped, so every failure reaches the caller as a bare
			// AsymCryptException.
			throw new AsymCryptException();
		}
	}
	
	@Override
	public void importWappedKeyPair(String alias, byte[] wakOrProtectKey, byte[] encKeyPair, byte[] pubKeyPair)
			throws ImportKeyPairException,AsymCryptException,SymCryptException,LoginException,DeviceException,NoCertExistException,InterruptedException,CertException {
		// The symmetric key is unwrapped outside the try below, so a failure there reaches the
		// caller as AsymCryptException rather than ImportKeyPairException.
		if (!this.getDevice().isLogined()) {
			this.login();
		}
		byte[] symKey = this.decryptWappedSymKey(wakOrProtectKey);
		try {
			// Builds a 68-byte private key blob: a 4-byte header followed by 64 key bytes,
			// matching the 64-byte read at offset 4 in importKeyPair. Bytes 4 to 35 stay zero.
			byte[] encPriKey = new byte[68];
			encPriKey[0] = 0x00;
			encPriKey[1] = 0x01;
			encPriKey[2] = 0x00;
			encPriKey[3] = 0x00;
			BlockCipher engine = new SM4Engine();
			KeyParameter kp = new KeyParameter(symKey);
			// SM4 in decrypt mode turns the two 16-byte blocks at offsets 32 and 48 of encKeyPair
			// into bytes 36 to 67 of the blob. encKeyPair must therefore hold at least 64 bytes,
			// and symKey must be a 16-byte SM4 key.
			engine.init(false, kp);
			engine.processBlock(encKeyPair, 32, encPriKey, 36);
			engine.processBlock(encKeyPair, 48, encPriKey, 52);
			new String(Base64.encode(symKey));
			// pubKeyPair is passed through as the raw public data, so for SM2 it must follow the
			// layout that importKeyPair reads.
			this.importKeyPair(encPriKey, pubKeyPair);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ImportKeyPairException(e);
		}
	}
	
	@Override
	public void importKeyPair(byte[] rawPriData, byte[] rawPubData) throws ImportKeyPairException,LoginException {
		// No login check is made here; the device is used only for its keystore, and only in the
		// RSA branch.
		String tp = this.getType();
		DeviceFile deviceFile = (DeviceFile) this.getDevice();
		try {
			if (tp.equals("RSA")) {
				// RSA: the private key is PKCS#8 DER and the public key is X.509
				// SubjectPublicKeyInfo DER. The pair becomes the crypt pair and gets a self-signed
				// certificate; it is stored under cryptPriKey and the keystore file is rewritten
				// before the alias is recorded.
				KeyFactory keyFactory = KeyFactory.getInstance("RSA", BC);
				PrivateKey privKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(rawPriData));
				PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(rawPubData));
				this.cryptKeyPair = new KeyPair(pubKey, privKey);
				// 生成证书
				this.rootCert = this.makeCert(this.cryptKeyPair);
				X509Certificate[] certs = new X509Certificate[]{this.rootCert};
				deviceFile.getKeyStore().setKeyEntry("cryptPriKey", privKey, "123456".toCharArray(), certs);
				deviceFile.getKeyStore().store(new FileOutputStream(new File(deviceFile.getPath())), "123456".toCharArray());
				this.cryptAlias = "cryptPriKey";
			} else {
				SM2KeyPairGenerator.GetParameterSpec();
				// SM2: X and Y are 64-byte fields at offsets 4 and 68 of the public data, and D is
				// 64 bytes at offset 4 of the private data. The public data therefore needs at
				// least 132 bytes and the private data at least 68. Each field becomes a
				// big-endian BigInteger, and the pair is kept only in memory.
				byte[] xpp = new byte[64];
				byte[] ypp = new byte[64];
				System.arraycopy(rawPubData, 4, xpp, 0, 64);
				System.arraycopy(rawPubData, 68, ypp, 0, 64);
				byte[] dd = new byte[64];
				System.arraycopy(rawPriData, 4, dd, 0, 64);
				KeyFactory keyFactory = KeyFactory.getInstance("EC", BC);
				PrivateKey privKey = keyFactory.generatePrivate(SM2KeyPairGenerator.CreatePrivateKeySpec(new BigInteger(dd)));
				PublicKey pubKey = keyFactory.generatePublic(SM2KeyPairGenerator.CreatePublicKeySpec(new BigInteger(xpp), new BigInteger(ypp)));
				this.cryptKeyPair = new KeyPair(pubKey, privKey);
			}
		} catch (Exception e) {
			// Any failure, including input arrays that are too short, is reported as
			// ImportKeyPairException without its cause.
			throw new ImportKeyPairException();
		}
	}
	
	@Override
	public byte[] getPubKey(boolean isSign) throws ContainerException {
		// Returns the encoded public key of the in-memory pair only, so a key that exists only as
		// a keystore entry is reported as missing.
		if (isSign) {
			if (this.signKeyPair == null) {
				ContainerException containerException = new ContainerException();
				containerException.setDetailMessage("公钥不存在");
				throw containerException;
			}
			return this.signKeyPair.getPublic().getEncoded();
		}
		
		if (this.cryptKeyPair == null) {
			ContainerException containerException = new ContainerException();
			containerException.setDetailMessage("公钥不存在");
			throw containerException;
		}
		return this.cryptKeyPair.getPublic().getEncoded();
	}
	
	//生成根证书
	private X509Certificate makeCert(KeyPair keyPair) throws Exception{
		// Builds a self-signed certificate: the same distinguished name serves as issuer and
		// subject, the serial number is always 1, and the pair's own private key signs it.
		try{			
			Vector<Object> oids = new Vector<Object>();
			Vector<Object> values = new Vector<Object>();
			
			oids.addElement(X509Principal.CN);
			oids.addElement(X509Principal.C);
			oids.addElement(X509Principal.O);
			oids.addElement(X509Principal.L);
			oids.addElement(X509Principal.ST);
			
			values.addElement("root");
			values.addElement("CN");
			values.addElement("sampleorg");
			values.addElement("shijiazhuang");
			values.addElement("hebei");
							
			X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
			certGenerator.setSerialNumber(BigInteger.valueOf(1));
			certGenerator.setIssuerDN(new X509Principal(oids, values));
			// Validity runs from 50,000 ms before now to 50,000 ms after, a window of about 100
			// seconds, so the certificate expires shortly after it is created.
			certGenerator.setNotBefore(new Date(System.currentTimeMillis()-50000));
			certGenerator.setNotAfter(new Date(System.currentTimeMillis()+50000));
			certGenerator.setSubjectDN(new X509Principal(oids, values));
			certGenerator.setPublicKey(keyPair.getPublic());
			// The signature algorithm follows the container type, so it matches the key pair's
			// algorithm.
			if(type.equals("RSA")){
				certGenerator.setSignatureAlgorithm("SHA1WithRSAEncryption");
			}else{
				certGenerator.setSignatureAlgorithm("SM3WithSM2");
			}
	        //数字签名，不可否认，证书签名，CRL签名
			certGenerator.addExtension("2.5.29.15", true, new X509KeyUsage(X509KeyUsage.digitalSignature|X509KeyUsage.nonRepudiation|X509KeyUsage.keyCertSign|X509KeyUsage.cRLSign));
			//任意一种可扩展的密钥用法
			certGenerator.addExtension("2.5.29.37", true, new DERSequence(KeyPurposeId.anyExtendedKeyUsage));
			//主体备用名称
			GeneralNames subjectAltName = new GeneralNames(new GeneralName(GeneralName.rfc822Name, "root@test.test"));
			certGenerator.addExtension("2.5.29.17", true, subjectAltName);
			
			// Besides being returned, the certificate is also assigned to the rootCert field. The
			// validity check and self-verification that follow fail fast if generation produced an
			// unusable certificate.
			rootCert = certGenerator.generate(keyPair.getPrivate());
			rootCert.checkValidity(new Date());
			rootCert.verify(keyPair.getPublic());
		}catch(Exception e){
			// Failures are logged and rethrown unchanged, so callers wrap them in their own
			// exception types.
			LogUtil.error("RSACertSigner","Generate CA cert failed:"+e.getMessage());
			throw e;
		}
		return rootCert;
	}
	
	static{
		// Registers the BouncyCastle provider once, when the class is loaded, so that the BC
		// provider name used by the key generators and key factories resolves.
		Security.addProvider(new BouncyCastleProvider());
	}
}
