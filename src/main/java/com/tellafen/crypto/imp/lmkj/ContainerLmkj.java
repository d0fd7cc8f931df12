/*
 * Represents one named key container on a token reached through DeviceLmkj. It holds the sign and
 * encryption certificates and public keys, which the device code fills in through the setters.
 * Operations that touch the token (certificate import, key pair import and key pair generation)
 * fetch the SOF_AppLib from the device and turn any non-zero status into a typed exception. The
 * signer and crypter factories first make sure the device is open and logged in, then pass this
 * container and its type to SignerLmkj or AsymCrypterLmkj. The type string picks the branch: "RSA"
 * uses the fixed-layout RSA blobs built and parsed here, and every other value takes the ECC path.
 */
package com.tellafen.crypto.imp.lmkj;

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
import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org2.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org2.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org2.bouncycastle.asn1.x9.X9ECParameters;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.jce.spec.ECParameterSpec;
import org2.bouncycastle.jce.spec.ECPublicKeySpec;
import org2.bouncycastle.math.ec.ECPoint;

public class ContainerLmkj extends ContainerBase {

	/**
	 * Container algorithm. supportSignAlgs knows "RSA" and "SM2", while importKeyPair and
	 * generateKeyPair treat every value other than "RSA" as the ECC case.
	 */
	private String type = null;
	private String containerName = null;
	/**
	 * Wrappers built by setSignX509Cert and setCryptX509Cert. They stay null until a setter
	 * succeeds, and getCert throws NoCertExistException while they are null.
	 */
	private Cert signCert = null;
	private Cert cryptCert = null;
	private X509Certificate signX509Cert = null;
	private X509Certificate cryptX509Cert = null;
	private int signKeyLen;
	private int cryptKeyLen;
	/**
	 * RSA public keys. When both are set, getPubKey prefers these over the raw SM2 bytes below.
	 */
	private PublicKey signPubKey = null;
	private PublicKey cryptPubKey = null;
	
	/**
	 * Raw SM2 public key blobs, which getPubKey returns unchanged.
	 */
	private byte[] sm2SignPubKey = null;
	private byte[] sm2CryptPubKey = null;

    /**
     * BC provider
     */
    static {
        // Registers BouncyCastle when the class loads so that byte2publickeyForECC can ask
        // KeyFactory for the "BC" provider. Without it that lookup throws NoSuchProviderException
        // and the method returns null.
        Security.addProvider(new BouncyCastleProvider());
    }
	/*
	 * 委托给基类构造函数
	 */
	public ContainerLmkj(DeviceLmkj device,String containerType,String containerName) {
		super(device);
		type = containerType;
		this.containerName = containerName;
	}

	public X509Certificate getSignX509Cert() {
		return signX509Cert;
	}



	public void setSignX509Cert(X509Certificate default_sign_cert) {
		this.signX509Cert = default_sign_cert;
		try {
			// If CertImp throws, the exception is dropped and signCert keeps its previous value
			// (null at first), while signX509Cert has already been replaced.
			signCert = new CertImp(this, this.signX509Cert);
		} catch (Exception e) {
		}
	}



	public X509Certificate getCryptX509Cert() {
		return cryptX509Cert;
	}
	
	public void setCryptX509Cert(X509Certificate default_crypt_cert) {
		this.cryptX509Cert = default_crypt_cert;
		try {
			cryptCert = new CertImp(this, this.cryptX509Cert);
		} catch (Exception e) {
		}
	}

	public PublicKey getRSASignPubKey() {
		return signPubKey;
	}

	public void setRSASignPubKey(PublicKey signPubKey) {
		this.signPubKey = signPubKey;
	}

	public PublicKey getRSACryptPubKey() {
		return cryptPubKey;
	}

	public void setRSACryptPubKey(PublicKey cryptPubKey) {
		this.cryptPubKey = cryptPubKey;
	}
	public void setSM2SignPubKey(byte[] signpubkey) {
		// Stores a copy, so the caller may reuse its array after this call. A null argument throws
		// NullPointerException.
		this.sm2SignPubKey = new byte[signpubkey.length];
		System.arraycopy(signpubkey,0,this.sm2SignPubKey,0,signpubkey.length);
	}

	public void setSM2CryptPubKey(byte[] cryptPubKey) {
		this.sm2CryptPubKey = cryptPubKey;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
	
	public int getKeyLen(boolean isSign) {
		if (isSign) {
			return signKeyLen;
		} else {
			return cryptKeyLen;
		}
	}
	
	public void setKeyLen(boolean isSign, int keyLen){
		if (isSign) {
			this.signKeyLen = keyLen;
		} else {
			this.cryptKeyLen = keyLen;
		}
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public Cert getCert(boolean isSign) throws NoCertExistException {
		if (isSign) {
			if (signCert == null) {
				throw new NoCertExistException();
			}
			return signCert;
		} else {
			if (cryptCert == null) {
				throw new NoCertExistException();
			}
			return cryptCert;
		}
	}

	@Override
	public void setCert(boolean isSign, Cert cert) throws ImportCertException,LoginException {
		// Logs in on demand, unlike importKeyPair and generateKeyPair, which reject a logged-out
		// device. A ConnectionException during login surfaces as LoginException.
		DeviceLmkj legendDevice = (DeviceLmkj) getDevice();
		if(!legendDevice.isLogined()){
			try {
				legendDevice.login();
			} catch (ConnectionException e) {
				throw new LoginException();
			}
		}
		SOF_AppLib appLib = null;
		try {
			appLib = legendDevice.GetApp();
		} catch (DeviceException e) {
			e.printStackTrace();
			throw new ImportCertException();
		}
		byte[] certificate = null;
		try {
			certificate = cert.getX509Certificate().getEncoded();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		// The DER bytes go to the token with flag 1 when isSign is true and 0 otherwise. Any
		// non-zero status becomes ImportCertException.
		int result = appLib.SOF_ImportCertificate(containerName, isSign?1:0, certificate, certificate.length);
		if (result != 0) {
			SOF_DeviceLib.SOF_GetLastError();
			throw new ImportCertException();
		}
	}

	@Override
	public String[] supportSignAlgs() {
		// Returns one algorithm name for each known type and an empty array for any other type.
		if("SM2".equals(type)){
			String[] algs = {"SM3WithSM2"}; 
			return algs;
		}else if ("RSA".equals(type)) {
			String[] algs = {"SHA1WithRSA"};
			return algs;
		}else{
			String[] algs = {};
			return algs;
		}
	}

	@Override
	public Signer createSigner(String algorithm) throws SignException,LoginException, DeviceException, NoCertExistException,CertException {
		try {
			// Opens the device and logs in only when needed, so a Signer is only built against a
			// ready device. An open failure is wrapped as SignException, and so is any exception
			// from the SignerLmkj constructor.
			if (!getDevice().isOpened()) {
				getDevice().open();
			}
		} catch (DeviceOpenException e) {
			e.printStackTrace();
			throw new SignException(e);
		}
		if(!getDevice().isLogined()){
			getDevice().login();
		}
		try {
			SignerLmkj signer = new SignerLmkj(this, algorithm, type);
			return signer;
		} catch (Exception e) {
			throw new SignException(e);
		}
	}
	@Override
	public Signer createSigner(String algorithm,Context context) throws SignException,LoginException, DeviceException,InterruptedException, NoCertExistException,CertException {
		try {
			if (!getDevice().isOpened()) {
				getDevice().open();
			}
		} catch (DeviceOpenException e) {
			e.printStackTrace();
			throw new SignException(e);
		}
		// The Context is not passed on here: login() is called the same way as in the overload
		// above.
		if(!getDevice().isLogined()){
			getDevice().login();
		}
		try {
			SignerLmkj signer = new SignerLmkj(this, algorithm, type);
			return signer;
		} catch (Exception e) {
			throw new SignException(e);
		}
	}
	@Override
	public Signer createSigner(String algorithm, LoginResultListener lis)
			throws SignException, LoginException, ConnectionException,
			InterruptedException, NoCertExistException {
		return null;

	}

	@Override
	public AsymCrypter createAsymCrypter(boolean encrypt)
			throws AsymCryptException, DeviceException, LoginException,
			NoCertExistException,CertException {
		try {
			// Any exception from open() is rewrapped as ConnectionException rather than
			// AsymCryptException.
			if (!getDevice().isOpened()) {
				getDevice().open();
			}
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
		if(!getDevice().isLogined()){
			getDevice().login();
		}
		try {
			return new AsymCrypterLmkj(this, encrypt, type);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}
	@Override
	public AsymCrypter createAsymCrypter(boolean encrypt,Context context)
			throws AsymCryptException, LoginException,DeviceException,InterruptedException,
			NoCertExistException,CertException {
		try {
			if (!getDevice().isOpened()) {
				getDevice().open();
			}
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
		if(!getDevice().isLogined()){
			// Unlike the signer overload that takes a Context, this one hands the Context to
			// login.
			getDevice().login(context);
		}
		try {
			return new AsymCrypterLmkj(this, encrypt, type);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}


	@Override
	public AsymCrypter createAsymCrypter(boolean encrypt,
			LoginResultListener lis) throws AsymCryptException, LoginException,
			ConnectionException, InterruptedException, NoCertExistException {
		return null;

	}

	@Override
	public void importWappedKeyPair(String algorithm, byte[] raw, byte[] iv,
			byte[] encryptionAlg) throws ImportKeyPairException,
			AsymCryptException, SymCryptException,LoginException {
		// Wrapped key import is not supported for this token, so every call throws.
		throw new ImportKeyPairException();
	}

	@Override
	public void importKeyPair(byte[] raw,byte[] pass) throws ImportKeyPairException,LoginException{
		// Requires an existing login, because this method does not log in by itself.
		DeviceLmkj ldevice = (DeviceLmkj) getDevice();
		if(!ldevice.isLogined()){
			throw new LoginException();
		}
		SOF_AppLib lib = null;
		try {
			lib  = ldevice.GetApp();
		} catch (DeviceException e) {
			e.printStackTrace();
			throw new ImportKeyPairException();
		}
		if(getType().equals("RSA")){
			// raw must be DER PrivateKeyInfo wrapping an RSA private key. Parsing errors are not
			// caught in this method.
			PrivateKeyInfo keyStructure = PrivateKeyInfo.getInstance(raw);
	        RSAPrivateKeyStructure rsaPrivateKeyStructure = RSAPrivateKeyStructure.getInstance(keyStructure.getPrivateKey());
	        byte[] modulus = rsaPrivateKeyStructure.getModulus().toByteArray();
	        byte[] publicExponent = rsaPrivateKeyStructure.getPublicExponent().toByteArray();
	        byte[] privateExponent = rsaPrivateKeyStructure.getPrivateExponent().toByteArray();
	        byte[] prime1 = rsaPrivateKeyStructure.getPrime1().toByteArray();
	        byte[] prime2 = rsaPrivateKeyStructure.getPrime2().toByteArray();
	        byte[] exponent1 = rsaPrivateKeyStructure.getExponent1().toByteArray();
	        byte[] exponent2 = rsaPrivateKeyStructure.getExponent2().toByteArray();
	        byte[] coefficient = rsaPrivateKeyStructure.getCoefficient().toByteArray();
	        
	        // 各字段为定长区域，1024位密钥的数据右对齐存放
	        byte[] rsa_ext_key_pair_byte = new byte[1164];
	        // The offsets below give this layout for the 1164-byte blob: header at 0–3, bit length
	        // at 4–7, modulus at 8–263, public exponent at 264–267 and private exponent at
	        // 268–523. Prime1, prime2, exponent1, exponent2 and coefficient follow in 128-byte
	        // slots from 524 to 1163.
	        int offset = 0;
	        System.arraycopy(intToByte(65536), 0, rsa_ext_key_pair_byte, offset, 4);
	        offset += 4;
	        System.arraycopy(intToByte(rsaPrivateKeyStructure.getModulus().bitLength()), 0, rsa_ext_key_pair_byte, offset, 4);   //bit length
	        // Skips the bit length field plus 128 bytes, so with end = offset + 128 the 256-byte
	        // modulus slot ends at 264.
	        offset += (4 + 128);
	        // Each field is copied right-aligned to the end of its slot, dropping the leading sign
	        // byte that BigInteger.toByteArray adds when the top bit is set.
	        copyRightAligned(modulus, rsa_ext_key_pair_byte, offset + 128, 256);
	        offset += 128;
	        // A short exponent is right-aligned in its 4-byte slot: 65537 encodes as 3 bytes and
	        // lands at 265–267. For a longer array only its first 4 bytes are copied.
	        if(publicExponent.length <4){
	        	System.arraycopy(publicExponent, 0, rsa_ext_key_pair_byte, offset + 4 - publicExponent.length, publicExponent.length);
		        offset += (4 + 128);
	        }else{
	        	System.arraycopy(publicExponent, 0, rsa_ext_key_pair_byte, offset, 4);
		        offset += (4 + 128);
	        }
	        copyRightAligned(privateExponent, rsa_ext_key_pair_byte, offset + 128, 256); //private exponent
	        // From here on the slots are 128 bytes. Each end is offset + 64 and offset then
	        // advances by 128, so prime1 ends at 652, prime2 at 780 and so on up to 1164.
	        offset += (128 + 64);
	        copyRightAligned(prime1, rsa_ext_key_pair_byte, offset + 64, 128); //private
	        offset += (64 + 64);
	        copyRightAligned(prime2, rsa_ext_key_pair_byte, offset + 64, 128); //private
	        offset += (64 + 64);
	        copyRightAligned(exponent1, rsa_ext_key_pair_byte, offset + 64, 128); //private
	        offset += (64 + 64);
	        copyRightAligned(exponent2, rsa_ext_key_pair_byte, offset + 64, 128); //private
	        offset += (64 + 64);
	        copyRightAligned(coefficient, rsa_ext_key_pair_byte, offset + 64, 128); //private
			// A non-zero status becomes ImportKeyPairException after the library's last error is
			// queried.
			int result = lib.SOF_ImportExtRSAKeyPair(containerName, 0, rsa_ext_key_pair_byte, rsa_ext_key_pair_byte.length);
			if(result != 0){
				SOF_DeviceLib.SOF_GetLastError();
				throw new ImportKeyPairException();
			}
		}else{
			// For non-RSA types the raw bytes go to the token unchanged.
			int result = lib.SOF_ImportECCKeyPair(containerName, raw, raw.length);
			if(result != 0){
				SOF_DeviceLib.SOF_GetLastError();
		
				throw new ImportKeyPairException();
			}
		}
	}
	

	@Override
	public void generateKeyPair(int keyLen) throws GenKeyPairException,LoginException{
		DeviceLmkj legendDevice = (DeviceLmkj) getDevice();
		// Requires an existing login, as importKeyPair does.
		if(!legendDevice.isLogined()){
			throw new LoginException();
		}
		SOF_AppLib lib = null;
		try {
			lib  = legendDevice.GetApp();
		} catch (DeviceException e) {
			e.printStackTrace();
			throw new GenKeyPairException();
		}
		// The output buffer is keyLen bytes long, and that length is passed in the first element
		// of ullBlobLen. In the RSA branch byte2publickey reads up to index 267, so a keyLen below
		// 268 makes it throw IndexOutOfBoundsException.
		byte[] pubKeyBlob = new byte[keyLen];
		int[] ullBlobLen = new int[2];
		ullBlobLen[0] = keyLen;
		if(getType().equals("RSA")){
			int result = lib.SOF_GenKeyPair(containerName, 1, 65536 , keyLen, pubKeyBlob, ullBlobLen);
			if(result != 0){
				SOF_DeviceLib.SOF_GetLastError();
				throw new GenKeyPairException();
			}
			// Both branches store the result as the sign public key and leave the encryption key
			// fields untouched.
			setRSASignPubKey(byte2publickey(pubKeyBlob));
		}else{
			int result = lib.SOF_GenKeyPair(containerName, 1, 131328 , keyLen, pubKeyBlob, ullBlobLen);
			if(result != 0){
				SOF_DeviceLib.SOF_GetLastError();
				throw new GenKeyPairException();
			}
			setSM2SignPubKey(pubKeyBlob);
		}
	}
	
	@Override
	public byte[] getPubKey(boolean isSign) throws ContainerException {
		if(isSign){
			// Checks the RSA key first, then the SM2 bytes. It throws ContainerException when
			// neither is set for the requested usage.
			if (signPubKey != null) {
				return signPubKey.getEncoded();
			} else if (sm2SignPubKey != null) {
				return sm2SignPubKey;
			} else {
				ContainerException e = new ContainerException();
				e.setDetailMessage("公钥不存在");
				throw e;
			}
		}else{
			if (cryptPubKey != null) {
				return cryptPubKey.getEncoded();
			} else if (sm2CryptPubKey != null) {
				return sm2CryptPubKey;
			} else {
				ContainerException e = new ContainerException();
				e.setDetailMessage("公钥不存在");
				throw e;
			}
		}
	}
	
	/**
	 * Copies the last min(src.length, slotLen) bytes of src so that they end just before dst[end].
	 * For example, a 257-byte array put in a 256-byte slot loses its first byte, while a 129-byte
	 * array keeps all its bytes and the first 127 bytes of the slot stay zero.
	 */
	private static void copyRightAligned(byte[] src, byte[] dst, int end, int slotLen) {
		int len = Math.min(src.length, slotLen);
		System.arraycopy(src, src.length - len, dst, end - len, len);
	}

	/**
	 * Little-endian encoding: 1024 becomes {0x00, 0x04, 0x00, 0x00}, and a negative value keeps
	 * its two's-complement bytes.
	 */
	public byte[] intToByte(int number) {  
        int temp = number;  
        byte[] b = new byte[4];  
        for (int i = 0; i < b.length; i++) {  
            b[i] = new Integer(temp & 0xff).byteValue();//将最低位保存在最低位   
            temp = temp >> 8; // 向右移8位   
        }  
        return b;  
    }  
  
    /**
     * Inverse of intToByte. It reads b[0..3] as little-endian with b[3] most significant, adding
     * 256 to each negative byte to treat it as unsigned, so {0x00, 0x04, 0x00, 0x00} gives 1024. b
     * must hold at least 4 bytes.
     */
    public static int byteToInt(byte[] b) {  
        int s = 0;  
        for (int i = 0; i < 3; i++) {  
            if (b[3 - i] >= 0) {  
                s = s + b[3 - i];  
            } else {  
                s = s + 256 + b[3 - i];  
            }  
            s = s * 256;  
        }  
        if (b[0] >= 0) {  
            s = s + b[0];  
        } else {  
            s = s + 256 + b[0];  
        }  
        return s;  
    }
    /**
     * 字节数组转PublicKey
     * @param keyBytes 公钥数据
     * @return
     */
    public static PublicKey byte2publickey(byte[] keyBytes) {
    	byteToInt(keyBytes);
    	byte[] tmp = new byte[4];
    	System.arraycopy(keyBytes, 4, tmp, 0,4);
    	byteToInt(tmp);
    	// Reads the same layout that importKeyPair writes: an unsigned 256-byte modulus at 8–263
    	// and a signed 4-byte exponent at 264–267. keyBytes therefore needs at least 268 bytes.
    	byte[] n = new byte[256];//公钥模数
    	byte[] e = new byte[4];//公钥指数
    	System.arraycopy(keyBytes,8, n, 0,256);
    	System.arraycopy(keyBytes, 264, e, 0, 4);
    	BigInteger modulus = new BigInteger(1, n);
    	BigInteger publicExponent = new BigInteger(e);
    	RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);
    	try {
    		// Uses the platform's default RSA KeyFactory. On either checked failure the stack
    		// trace is printed and null is returned.
    		KeyFactory keyFactory = KeyFactory.getInstance("RSA");//根据RSA密钥生成规则重新生成密钥
    		PublicKey key = keyFactory.generatePublic(keySpec);
    		return key;
    	} catch (NoSuchAlgorithmException e1) {
    		e1.printStackTrace();
    	} catch (InvalidKeySpecException e1) {
    		e1.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * 将字节转化成PublicKey
     * @param keyBytes 公钥
     * @return
     */
    public static PublicKey byte2publickeyForECC(byte[] keyBytes) {
    	
		byteToInt(keyBytes);
		// Expects x at 4–67 and y at 68–131, so keyBytes needs at least 132 bytes.
		byte[] xBytes = new byte[64];
		byte[] yBytes = new byte[64];
	
		System.arraycopy(keyBytes, 4, xBytes, 0, 64);
		System.arraycopy(keyBytes, 68, yBytes, 0, 64);
		//创建公钥密钥构参
		BigInteger x = new BigInteger(xBytes);
		BigInteger y = new BigInteger(yBytes);
		// The point and the domain parameters both come from the SM2 curve, looked up by its OID.
		X9ECParameters x9 = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
        ECPoint.Fp q=new ECPoint.Fp(x9.getCurve(), x9.getCurve().fromBigInteger(x), x9.getCurve().fromBigInteger(y));
		ECParameterSpec params =new ECParameterSpec(x9.getCurve(), x9.getG(), x9.getN());
        //构建密钥对构参
        ECPublicKeySpec keySpec = new ECPublicKeySpec(q,params);
        String algorithmStr = BouncyCastleProvider.PROVIDER_NAME; //provider
		try {
			//指定算法和算法提供者根据构参构造公钥密钥对对象
			return KeyFactory.getInstance("EC", algorithmStr).generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e1) {
					e1.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		return null;
    	
    }
    
}
