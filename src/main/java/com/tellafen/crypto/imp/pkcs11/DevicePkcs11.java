/*
 * Exposes one PKCS#11 token through the IAIK wrapper as a Device: it opens one read-write session,
 * logs the user in, and runs every key, data, certificate and cipher operation on that session.
 * The session and the isLogined flag are shared state, so open (or login, which opens on demand)
 * must come before the other calls, and close ends both. Object lookups follow the PKCS#11 pattern
 * of findObjectsInit, findObjects and findObjectsFinal, with the final call kept in finally
 * blocks. Algorithm names such as "AES/CBC/PKCS5Padding" map to mechanisms and key types, either
 * built in or taken from the provider's PKCS#11 config.
 */
package com.tellafen.crypto.imp.pkcs11;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Provider;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.FormatDeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.DeviceBase;
import com.tellafen.crypto.imp.LICENSE;
import com.tellafen.crypto.imp.SymCrypterBase;
import com.tellafen.crypto.util.LogUtil;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.Data;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class DevicePkcs11 extends DeviceBase {
	/**
	 * Upper bound on objects returned by a single findObjects call, so each lookup below sees at
	 * most 128 matches.
	 */
	static final int MaxObjectCount = 128;
	/**
	 * Null while the device is closed; isOpened tests this field, and nearly every operation uses
	 * it directly.
	 */
	private iaik.pkcs.pkcs11.Session session;
	/**
	 * Tracks only a USER login made through login(); close and logout reset it, and the SO login
	 * in initPassword never sets it.
	 */
	private boolean isLogined = false;
	private Token token;

	public DevicePkcs11(Provider provider, Token token){
		super(provider);
		this.token=token;
	}

	/**
	 * Package-level access so classes in this package can run operations on the same open session.
	 */
	Session getSession(){
		return this.session;
	}

	/**
	 * All log lines from this device are tagged with its name.
	 */
	private String getKeyTag(){
		return this.getName();
	}

	@Override
	public Device.DeviceInfo getDeviceInfo() throws DeviceException{
		Device.DeviceInfo di = new Device.DeviceInfo();
		
		di.setDeviceName(this.getProvider().getConfig().getDeviceName());

		di.setType("pkcs11");
		di.setSubType(this.getProvider().getConfig().getName());
		
		try {
			TokenInfo ti = token.getTokenInfo();
			
			di.setFirmwareVersion(ti.getFirmwareVersion().toString());
			di.setHardwareVersion(ti.getHardwareVersion().toString());
			di.setFreePrivateMemory(ti.getFreePrivateMemory());
			di.setFreePublicMemory(ti.getFreePublicMemory());
			di.setLabel(ti.getLabel());
			di.setManufacturerID(ti.getManufacturerID());
			di.setMaxPinLen(ti.getMaxPinLen());
			di.setMinPinLen(ti.getMinPinLen());
			di.setSerialNumber(ti.getSerialNumber());
			di.setTotalPrivateMemory(ti.getTotalPrivateMemory());
			di.setTotalPublicMemory(ti.getTotalPublicMemory());
		} catch (TokenException e) {
			Pkcs11Util.logError(this.getKeyTag(),e);
			throw new DeviceException(e);
		}
		return di;
	}

	@Override
	public void open() throws DeviceOpenException {
		try{
			// Opens a serial read-write session (both flags true), which creating and destroying
			// token objects needs.
			session=token.openSession(true, true, null, null);
			LogUtil.debug(this.getKeyTag(),"openSession success, sessionHandle=" + session.getSessionHandle() + ",tokenID=" + token.getTokenID());
		}catch(Exception e){
			LogUtil.error(this.getKeyTag(),"openSession failed, tokenID=" + token.getTokenID());
			throw new DeviceOpenException(e);
		}
	}

	@Override
	public boolean isOpened() {
		return session!=null;
	}

	@Override
	public void close() {
		logout();
		if(session!=null){
			try{
				session.closeSession();
				LogUtil.debug(this.getKeyTag(),"closeSession success,sessionHandle=" + session.getSessionHandle());
			}catch(TokenException e){
				Pkcs11Util.logError(this.getKeyTag(),e);
				LogUtil.error(this.getKeyTag(),"closeSession failed,sessionHandle" + session.getSessionHandle());
			}
			// Cleared even when closeSession fails, so isOpened reports false afterwards and a
			// later open starts a fresh session.
			session=null;
		}
	}

	@Override
	public void login(String pin) throws LoginException {
		try{
			if(isLogined()){
				return;
			}
			if(!isOpened()){
				try{
					this.open();
				}catch(Exception e){
					throw new LoginException(e);
				}
			}
			session.login(Session.UserType.USER,pin.toCharArray());
			isLogined=true;
			LogUtil.debug(this.getKeyTag(),"login session success,sessionHandle=" + session.getSessionHandle());
		}catch(PKCS11Exception pe){
			if(pe.getErrorCode() == PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN){
				isLogined=true;
				LogUtil.debug(this.getKeyTag(),"login session success(already login),sessionHandle=" + session.getSessionHandle());
				return;
			}
			Pkcs11Util.logError(this.getKeyTag(),pe);
			LogUtil.error(this.getKeyTag(),"login session failed,sessionHandle=" + session.getSessionHandle());
			throw new PasswordException(pe);
		}catch(TokenException e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			try{
				String msg=e.getMessage();
				PasswordException pe=new PasswordException(e);
				if("0x000000A0".equals(msg)){
					pe.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！",this.getDeviceInfo().getFreePrivateMemory()));
				}else if("0x000000A4".equals(msg)){
					pe.setDetailMessage("设备已锁定！");
				}
				throw pe;
			}catch(DeviceException de){
				throw new PasswordException(de);
			}
		}
	}

	@Override
	public void setPassword(String oldPin, String newPin)
			throws SetPasswordException, DeviceException {
		// The new PIN length is checked against the token's limits before the token is touched.
		// For example, with min 6 and max 8, a 5-character PIN throws IllegalArgumentException.
		Device.DeviceInfo di=this.getDeviceInfo();
		
		if((newPin.length()<di.getMinPinLen()) 
				|| (newPin.length()>di.getMaxPinLen())){
			throw new IllegalArgumentException("密码长度不合法");
		}
		
		try{
			// Needs an open session; the token checks the old PIN itself.
			session.setPIN(oldPin.toCharArray(),newPin.toCharArray());
			LogUtil.debug(this.getKeyTag(),"setPIN sucess");
		}catch(TokenException e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"setPIN failed");
			SetPasswordException spe=new SetPasswordException();
			String msg=e.getMessage();
			if("0x000000A0".equals(msg)){
				spe.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！",this.getDeviceInfo().getFreePrivateMemory()));
			}else if("0x000000A4".equals(msg)){
				spe.setDetailMessage("设备已锁定！");
			}
			throw spe;
		}
	}

	@Override
	public void initPassword(String soPin, String newPin)
			throws SetPasswordException, DeviceException {
		// Same length rule as setPassword, checked before the SO login.
		Device.DeviceInfo di=this.getDeviceInfo();
		
		if((newPin.length()<di.getMinPinLen()) 
				|| (newPin.length()>di.getMaxPinLen())){
			throw new IllegalArgumentException("密码长度不合法");
		}
		
		try{
			// initPIN needs a Security Officer login, so the SO logs in, sets the user PIN and
			// logs out again. The USER isLogined flag is left untouched.
			session.login(Session.UserType.SO,soPin.toCharArray());
			LogUtil.debug(this.getKeyTag(),"login SO success");
			
			session.initPIN(newPin.toCharArray());
			LogUtil.debug(this.getKeyTag(),"initPIN success");
			
			session.logout();
		}catch(TokenException e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"initPIN failed");
			throw new SetPasswordException(e);
		}
		
	}

	@Override
	public boolean isLogined() {
		return this.isLogined;
	}

	@Override
	public void logout() {
		// Does nothing when no USER login was recorded, so close can call it freely.
		if(!isLogined()){
			return;
		}
		
		try{
			session.logout();
			LogUtil.debug(this.getKeyTag(),"logout session success");
		}catch(TokenException e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"logout session failed");
		}
		// Reset even after a failed token logout, so a later login tries again rather than
		// trusting stale state.
		this.isLogined=false;
	}
	
	/**
	 * Returns every persistent (token=true) X.509 certificate object, up to MaxObjectCount.
	 */
	private X509PublicKeyCertificate[] findCerts() throws DeviceException{
		try{
			X509PublicKeyCertificate cert=new X509PublicKeyCertificate();
			cert.getToken().setBooleanValue(Boolean.TRUE);
			session.findObjectsInit(cert);
			Object[] ois=session.findObjects(MaxObjectCount);
			X509PublicKeyCertificate[] ret=new X509PublicKeyCertificate[ois.length];
			for(int i=0;i<ois.length;i++){
				ret[i]=(X509PublicKeyCertificate)ois[i];
			}
			return ret;
		}catch (TokenException e) {
			Pkcs11Util.logError(this.getKeyTag(),e);
			throw new DeviceException(e);
		}finally{
			try{
				session.findObjectsFinal();
			}catch(TokenException e){
				Pkcs11Util.logError(this.getKeyTag(),e);
				throw new DeviceException(e);
			}
		}
	}
	
	/**
	 * Pairs a certificate with its public key through the shared CKA_ID attribute. The method
	 * returns null when the certificate has no ID or no key matches, and only the first match is
	 * used.
	 */
	private RSAPublicKey findPublicKeyByCert(X509PublicKeyCertificate cert) throws DeviceException{
		try{
			RSAPublicKey pk=new RSAPublicKey();
			
			ByteArrayAttribute b=cert.getId();
			if(b==null){
				return null;
			}
			pk.getId().setByteArrayValue(b.getByteArrayValue());
			session.findObjectsInit(pk);
			Object[] ois=session.findObjects(MaxObjectCount);
			
			if((ois!=null) && (ois.length>=1)){
				return (RSAPublicKey)ois[0];
			}
			return null;
		}catch (TokenException e) {
			Pkcs11Util.logError(this.getKeyTag(),e);
			throw new DeviceException(e);
		}finally{
			try{
				session.findObjectsFinal();
			}catch(TokenException e){
				Pkcs11Util.logError(this.getKeyTag(),e);
				throw new DeviceException(e);
			}
		}
	}
	
	/**
	 * Linear search by subject name; returns null when no container has that subject.
	 */
	private ContainerPkcs11 getContainer(List<ContainerPkcs11> cs, String subjectName){
		for(ContainerPkcs11 c : cs){
			if(c.getContainerSubjectName().equals(subjectName)){
				return c;
			}
		}
		
		return null;
	}
	
	/**
	 * Groups a certificate and its public key into the container for the certificate's subject,
	 * creating the container on first sight. A new container is added to the list only if the
	 * certificate is a signing or encryption certificate. A later certificate with the same
	 * subject fills the other slot, or overwrites a slot already filled.
	 */
	private void putCert(List<ContainerPkcs11> cs, X509PublicKeyCertificate cert, RSAPublicKey pk){
		if((cert==null) || (pk==null)){
			return ;
		}
		
		try{
			Cert c=new CertImp(cert.getValue().getByteArrayValue());
			ContainerPkcs11 container=this.getContainer(cs, c.getSubject());
			if(container==null){
				container=new ContainerPkcs11(this,c.isSM2Cert() ? "SM2" : "RSA");
				if(c.isSignCert()){
					container.setSignX509Cert(cert);
					container.setSignPubKey(pk);
					cs.add(container);
				}else if(c.isEncryptCert()){
					container.setCryptX509Cert(cert);
					container.setCryptPubKey(pk);
					cs.add(container);
				}
			}else{
				if(c.isSignCert()){
					container.setSignX509Cert(cert);
					container.setSignPubKey(pk);
				}else if(c.isEncryptCert()){
					container.setCryptX509Cert(cert);
					container.setCryptPubKey(pk);
				}
			}
		}catch(Exception e){
			//ignore
			LogUtil.error(this.getKeyTag(), "put cert to container failed");
		}
	}

	@Override
	public List<? extends Container> listContainer() throws DeviceException {
		checkDeviceOpened();

		ArrayList<ContainerPkcs11> al=new ArrayList<ContainerPkcs11>();
		X509PublicKeyCertificate[] certs=this.findCerts();
		if(certs==null){
			return al;
		}
		
		for(X509PublicKeyCertificate cert : certs){
			RSAPublicKey pk=this.findPublicKeyByCert(cert);
			putCert(al, cert, pk);
		}
		return al;
	}

	@Override
	public String[] supportSymCryptAlgs(){
		String[] s=new String[]{};
		
		try {
			checkDeviceOpened();
			Mechanism[] ms=session.getToken().getMechanismList();
			List<String> l=new ArrayList<String>();
			MechanismConfig[] scMech=((ProviderConfigPkcs11)this.getProvider().getConfig()).getSymCryptMechanism();
			for(Mechanism m : ms){
				long mid=m.getMechanismCode();
				if(mid==Mechanism.DES_ECB.getMechanismCode()){
					l.add("DES/ECB/NoPadding");
				}else if(mid==Mechanism.DES_CBC.getMechanismCode()){
					l.add("DES/CBC/NoPadding");
				}else if(mid==Mechanism.DES_CBC_PAD.getMechanismCode()){
					l.add("DES/CBC/PKCS5Padding");
				}else if(mid==Mechanism.DES3_ECB.getMechanismCode()){
					l.add("DESede/ECB/NoPadding");
				}else if(mid==Mechanism.DES3_CBC.getMechanismCode()){
					l.add("DESede/CBC/NoPadding");
				}else if(mid==Mechanism.DES3_CBC_PAD.getMechanismCode()){
					l.add("DESede/CBC/PKCS5Padding");
				}else if(mid==Mechanism.AES_ECB.getMechanismCode()){
					l.add("AES/ECB/NoPadding");
				}else if(mid==Mechanism.AES_CBC.getMechanismCode()){
					l.add("AES/CBC/NoPadding");
				}else if(mid==Mechanism.AES_CBC_PAD.getMechanismCode()){
					l.add("AES/CBC/PKCS5Padding");
				}else if(scMech!=null){
					for(int i=0;i<scMech.length;i++){
						if(m.getMechanismCode()==scMech[i].getMechanism()){
							l.add(scMech[i].getAlg());
						}
					}
				}
			}
			
			s=(String[])l.toArray(new String[0]);
		} catch (Exception e) {
			return new String[]{};
		} 
		
		return s;
	}

	/**
	 * Password storage, fingerprint and keystore-version features have no token counterpart here;
	 * these overrides do nothing or return null, 0 or false.
	 */
	@Override
	public void storePwd(String oldPassword, String newPassword) throws Exception {
	}

	@Override
	public String getCryptPwd(){
		return null;
	}

	@Override
	public int getKeystoreVersion(){
		return 0;
	}

	@Override
	public boolean isFpOn(){
		return false;
	}

	@Override
	public String exportPwd(String mkp) throws Exception {
		return null;
	}
	
	@Override
	public void setCryptPwd(String newCryptPwd) throws LoginException, ConnectionException {
	}
	
	@Override
	public void setFpon(boolean isFpOn){
	}

	/**
	 * Chooses the key-generation mechanism by prefix. "DESede/CBC/NoPadding" does not start with
	 * "DES/" (its fourth character is 'e'), so it reaches the DES3 branch. For other names the
	 * first config entry whose alg is a prefix wins.
	 */
	Mechanism getSymCryptKeyGenMechanism(String alg) throws NoSuchAlgorithmException{
		if(alg.startsWith("DES/")){
			return Mechanism.DES_KEY_GEN;
		}else if(alg.startsWith("DESede/")){
			return Mechanism.DES3_KEY_GEN;
		}else if(alg.startsWith("AES/")){
			return Mechanism.AES_KEY_GEN;
		}else{
			MechanismConfig[] mcs = ((ProviderConfigPkcs11)this.getProvider().getConfig()).getSymKeyGenMechanism();
			if(mcs!=null){
				for(int i=0;i<mcs.length;i++){
					if(alg.startsWith(mcs[i].getAlg())){
						return new Mechanism(mcs[i].getMechanism());
					}
				}
			}
		}
		
		throw new NoSuchAlgorithmException("算法" + alg + "不支持");
	}
	
	/**
	 * Needs the exact transformation string. The DES and DESede chains set m, then the AES chain
	 * either sets m or, in its final else, looks the name up in the configured mechanisms, where a
	 * match replaces m.
	 */
	Mechanism getSymCryptMechanism(String alg, byte[] iv) throws NoSuchAlgorithmException{
		Mechanism m=null;
		
		if(alg.equals("DES/ECB/NoPadding")){
			m=Mechanism.DES_ECB;
		}else if(alg.equals("DES/CBC/NoPadding")){
			m=Mechanism.DES_CBC;
		}else if(alg.equals("DES/CBC/PKCS5Padding")){
			m=Mechanism.DES_CBC_PAD;
		}
		
		if(alg.equals("DESede/ECB/NoPadding")){
			m=Mechanism.DES3_ECB;
		}else if(alg.equals("DESede/CBC/NoPadding")){
			m=Mechanism.DES3_CBC;
		}else if(alg.equals("DESede/CBC/PKCS5Padding")){
			m=Mechanism.DES3_CBC_PAD;
		}
		
		if(alg.equals("AES/ECB/NoPadding")){
			m=Mechanism.AES_ECB;
		}else if(alg.equals("AES/CBC/NoPadding")){
			m=Mechanism.AES_CBC;
		}else if(alg.equals("AES/CBC/PKCS5Padding")){
			m=Mechanism.AES_CBC_PAD;
		}else{
			MechanismConfig[] mcs = ((ProviderConfigPkcs11)this.getProvider().getConfig()).getSymCryptMechanism();
			if(mcs!=null){
				for(int i=0;i<mcs.length;i++){
					if(alg.equals(mcs[i].getAlg())){
						m = new Mechanism(mcs[i].getMechanism());
						break;
					}
				}
			}
		}
		
		if(m==null){
			throw new NoSuchAlgorithmException("算法" + alg + "不支持");
		}
		
		// A fresh Mechanism is built from the code, so the IV is set on that copy and not on the
		// shared static mechanism instance.
		if(SymCrypterBase.isNeedIv(alg)){
			Mechanism mn = new Mechanism(m.getMechanismCode());
			mn.setParameters(new InitializationVectorParameters(iv));
			
			return mn;
		}else{
			return m;
		}
	}
	
	/**
	 * Builds a key template whose class depends on the algorithm prefix. A null keyValue leaves
	 * CKA_VALUE unset, which fits key generation; a non-null one fits importing an existing key.
	 * Unknown prefixes use the configured key type of the first config entry whose alg is a
	 * prefix.
	 */
	SecretKey createSymCryptKey(String alg, byte[] keyValue) throws NoSuchAlgorithmException{
		if(alg.startsWith("DES/")){
			DESSecretKey dk=new DESSecretKey();
			if(keyValue!=null){
				dk.getValue().setByteArrayValue(keyValue);
			}
			return dk;
		}else if(alg.startsWith("DESede/")){
			DES3SecretKey dk=new DES3SecretKey();
			if(keyValue!=null){
				dk.getValue().setByteArrayValue(keyValue);
			}
			return dk;
		}else if(alg.startsWith("AES/")){
			AESSecretKey dk=new AESSecretKey();
			if(keyValue!=null){
				dk.getValue().setByteArrayValue(keyValue);
			}
			return dk;
		}else{
			KeyTypeConfig[] kts=((ProviderConfigPkcs11)this.getProvider().getConfig()).getSymKeyType();
			if(kts!=null){
				for(int i=0;i<kts.length;i++){
					if(alg.startsWith(kts[i].getAlg())){
						DefinedSecretKey csk=new DefinedSecretKey(kts[i].getKeyType());
						if(keyValue!=null){
							csk.getValue().setByteArrayValue(keyValue);
						}
						return csk;
					}
				}
			}
		}
		
		throw new NoSuchAlgorithmException("算法" + alg + "不支持");
	}
	
	SecretKey createSymCryptKey(String alg) throws NoSuchAlgorithmException{
		return createSymCryptKey(alg,null);
	}
	
	@Override
	public SymCrypter createSymCrypter(String alg, boolean isEncrypt, SKey sk,
			byte[] iv) throws SymCryptException, DeviceException {
		checkDeviceOpened();
		
		LICENSE.CheckLicenseResult clr = LICENSE.getInstance().checkLicense();
		// A license result of 0 blocks the operation, and the license message becomes the
		// exception detail.
		if(clr.getResult()==0){
			DeviceException de = new DeviceException();
			de.setDetailMessage(clr.getMessage());
			throw de;
		}
		
		try {
			Mechanism m=getSymCryptMechanism(alg, iv);
			if(isEncrypt){
				session.encryptInit(m, ((SKeyPkcs11)sk).getP11Key());
				LogUtil.debug(this.getKeyTag(),"encryptInit success");
			}else{
				session.decryptInit(m, ((SKeyPkcs11)sk).getP11Key());
				LogUtil.debug(this.getKeyTag(),"decryptInit success");
			}
			
			return new SymCrypterPkcs11(this.session,isEncrypt, alg);
		} catch (Exception e) {
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"encryptInit or decryptInit failed");
			throw new SymCryptException(e);
		}
	}

	byte[] getSecretKeyValue(SecretKey p11Key) throws TokenException{
		// Reads the key's value attribute back from the token through the session.
		return DefinedSecretKey.getInstance(session, p11Key).getValue().getByteArrayValue();
	}
	
	/**
	 * Any KeyException from lookup or deletion is swallowed, so a missing key is no error here. A
	 * DeviceException still propagates.
	 */
	void deleteKeyIfExist(String keyName) throws DeviceException, KeyException{
		try {
			SKey k=this.getKey(keyName);
			this.deleteKey(k);
		} catch(KeyException ke){
		}
	}
	
	@Override
	public SKey generateKey(String keyName, String alg)
			throws KeyException, DeviceException {
		checkDeviceOpened();
		// Removing an existing key with the same label first keeps labels unique, because getKey
		// returns only the first match.
		this.deleteKeyIfExist(keyName);
		
		try{
			Mechanism kgm=this.getSymCryptKeyGenMechanism(alg);
			
			SecretKey key=this.createSymCryptKey(alg);

			// Template: persistent on the token, labelled with keyName, readable without login
			// (private false), and usable for encryption and decryption.
			key.getToken().setBooleanValue(Boolean.TRUE);
			key.getLabel().setCharArrayValue(keyName.toCharArray());
			
			key.getPrivate().setBooleanValue(Boolean.FALSE);
			key.getEncrypt().setBooleanValue(Boolean.TRUE);
			key.getDecrypt().setBooleanValue(Boolean.TRUE);
			
			SecretKey p11Key = (SecretKey)session.generateKey(kgm, key);
			LogUtil.debug(this.getKeyTag(),"generateKey success");
			// The generated value is read back from the token, so the returned SKey carries both
			// the object handle and the raw bytes.
			return new SKeyPkcs11(keyName,getSecretKeyValue(p11Key),p11Key);
		}catch(Exception e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"generateKey failed");
			throw new KeyException(e);
		}
	}
	
	@Override
	public SKey importKey(String keyName, String alg, byte[] keyValue)
			throws KeyException, DeviceException {
		checkDeviceOpened();
		// Same replace-by-label rule as generateKey.
		this.deleteKeyIfExist(keyName);
		
		try{
			SecretKey key=this.createSymCryptKey(alg,keyValue);

			key.getToken().setBooleanValue(Boolean.TRUE);
			key.getLabel().setCharArrayValue(keyName.toCharArray());
			
			key.getPrivate().setBooleanValue(Boolean.FALSE);
			key.getEncrypt().setBooleanValue(Boolean.TRUE);
			key.getDecrypt().setBooleanValue(Boolean.TRUE);
			
			// Stores the caller's bytes as a new token object; the returned SKey keeps the
			// caller's array rather than reading the value back.
			SecretKey p11Key = (SecretKey)session.createObject(key);
			LogUtil.debug(this.getKeyTag(),"createObject skey success");
			
			return new SKeyPkcs11(keyName,keyValue,p11Key);
		}catch(Exception e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"createObject skey failed");
			throw new KeyException(e);
		}
	}

	@Override
	public SKey getKey(String keyName) throws KeyException, DeviceException {
		checkDeviceOpened();
		
		// Search template: any persistent secret key whose label equals keyName. With several
		// matches only the first is returned.
		SecretKey key=new SecretKey();
		
		key.getLabel().setCharArrayValue(keyName.toCharArray());
		key.getToken().setBooleanValue(Boolean.TRUE);
		
		try {
			session.findObjectsInit(key);
			Object[] ois = session.findObjects(MaxObjectCount);
			if((ois==null) || (ois.length==0)){
				LogUtil.debug(this.getKeyTag(),"can not find skey " + keyName);
				// Thrown inside the try, but KeyException is not caught below, so it reaches the
				// caller after findObjectsFinal runs in finally.
				throw new KeyException();
			}else{
				SecretKey p11Key=(SecretKey)ois[0];
				return new SKeyPkcs11(keyName,getSecretKeyValue(p11Key),p11Key);
			}
		} catch (TokenException e) {
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"find key " + keyName + " failed");
			throw new KeyException(e);
		}finally{
			try{
				session.findObjectsFinal();
			}catch(Exception e){
				Pkcs11Util.logError(this.getKeyTag(),e);
			}
		}
	}

	@Override
	public void deleteKey(SKey key) throws KeyException, DeviceException {
		checkDeviceOpened();
		
		try{
			SecretKey p11Key = ((SKeyPkcs11)key).getP11Key();
			session.destroyObject(p11Key);
			LogUtil.debug(this.getKeyTag(),"delete key " + key.getName() + " success");
		}catch(Exception e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"delete key " + key.getName() + " failed");
			throw new KeyException(e);
		}
	}
	
	@Override
	public byte[] getRandom(int length) throws DeviceException {
		try{
			checkDeviceOpened();
			// Lets the token generate length random bytes on the open session.
			return session.generateRandom(length);
		}catch(Exception e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"generateRandom failed");
			throw new DeviceException(e);
		}
	}
	
	@Override
	public byte[] readData(String label) throws DataException, DeviceException,
			LoginException {
		checkDeviceOpened();
		
		Data data=new Data();
		
		data.getLabel().setCharArrayValue(label.toCharArray());
		data.getToken().setBooleanValue(Boolean.TRUE);
		
		try {
			session.findObjectsInit(data);
			Object[] ois = session.findObjects(MaxObjectCount);
			if((ois==null) || (ois.length==0)){
				LogUtil.debug(this.getKeyTag(),"can not find data " + label);
				throw new DataException();
			}else{
				Data fd=(Data)ois[0];
				BooleanAttribute ba=fd.getPrivate();
				if((ba!=null) && (ba.getBooleanValue())){
					this.login();
				}
				return fd.getValue().getByteArrayValue();
			}
		} catch (TokenException e) {
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"find data " + label + " failed");
			throw new DataException(e);
		} catch (CertException e) {
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"find data " + label + " failed");
			throw new DataException(e);
		} catch (NoCertExistException e) {
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"find data " + label + " failed");
			throw new DataException(e);
		} finally{
			try{
				session.findObjectsFinal();
			}catch(Exception e){
				Pkcs11Util.logError(this.getKeyTag(),e);
			}
		}
	}

	@Override
	public void writeData(String label, byte[] value, boolean isPrivate)
			throws DataException, DeviceException, LoginException, NoCertExistException, CertException {
		checkDeviceOpened();
		
		this.login();
		
		this.deleteData(label);
		
		try{
			Data data=new Data();
			data.getToken().setBooleanValue(Boolean.TRUE);
			data.getLabel().setCharArrayValue(label.toCharArray());
			data.getValue().setByteArrayValue(value);
			// isPrivate becomes CKA_PRIVATE, which is the flag readData checks to decide whether
			// to log in.
			data.getPrivate().setBooleanValue(new Boolean(isPrivate));
			
			session.createObject(data);
			LogUtil.debug(this.getKeyTag(),"createObject data success");
		}catch(Exception e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"createObject data failed");
			throw new DataException(e);
		}
	}

	@Override
	public void deleteData(String label) throws DataException, DeviceException,
			LoginException, NoCertExistException, CertException {
		checkDeviceOpened();
		
		this.login();
		
		Data data=new Data();
		
		data.getLabel().setCharArrayValue(label.toCharArray());
		data.getToken().setBooleanValue(Boolean.TRUE);
		
		// Declared outside the try so the destroy step after the search can use the result.
		iaik.pkcs.pkcs11.objects.Object[] ois=null;
		
		try {
			session.findObjectsInit(data);
			ois=session.findObjects(MaxObjectCount);
			
			// No match is no error: the method returns quietly, after finally has ended the
			// search.
			if(ois==null){
				return;
			}
			if(ois.length==0){
				return;
			}
		} catch (TokenException e) {
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"find data " + label + " failed");
			throw new DataException(e);
		} finally{
			try{
				session.findObjectsFinal();
			}catch(Exception e){
				Pkcs11Util.logError(this.getKeyTag(),e);
			}
		}
		
		try{
			// Only the first match is destroyed. The search is already final, as PKCS#11 needs
			// before the session is used for other calls.
			session.destroyObject(ois[0]);
			LogUtil.debug(this.getKeyTag(),"delete key " + label + " success");
		}catch(Exception e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"delete key " + label + " failed");
			throw new DataException(e);
		}
	
	}

	@Override
	public String[] enumData() throws DataException, DeviceException {
		Data data=new Data();
		data.getToken().setBooleanValue(Boolean.TRUE);
		
		try {
			session.findObjectsInit(data);
			Object[] ois=session.findObjects(MaxObjectCount);
			
			if((ois==null) || (ois.length==0)){
				return new String[]{};
			}else{
				String[] labels=new String[ois.length];
				for(int i=0;i<ois.length;i++){
					labels[i]=new String(((Data)ois[i]).getLabel().getCharArrayValue());
				}
				return labels;
			}
		} catch (TokenException e) {
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"enum data failed");
			throw new DataException(e);
		} finally{
			try{
				session.findObjectsFinal();
			}catch(Exception e){
				Pkcs11Util.logError(this.getKeyTag(),e);
			}
		}
	}

	@Override
	public void format(String soPin, String label) throws FormatDeviceException, DeviceException {
		try{
			this.close();
			token.initToken(soPin.toCharArray(), label);
			
			if(!isOpened()){
				this.open();
			}
			this.initPassword(soPin, "123456");
		}catch(Exception e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"format key" + label + " failed");
			throw new FormatDeviceException(e);
		}
	}

	@Override
	public Container createContainer(String subjectName)
			throws ContainerException, DeviceException, LoginException,
			NoCertExistException, CertException {
		// Creates only an in-memory container after login; nothing is written to the token here.
		checkDeviceOpened();
		
		this.login();
		
		ContainerPkcs11 c = new ContainerPkcs11(this,subjectName);
		return c;
	}

	@Override
	public void deleteContainer(Container container) throws ContainerException,
			DeviceException, LoginException, NoCertExistException, CertException {
		ContainerPkcs11 c=(ContainerPkcs11)container;
		
		checkDeviceOpened();
		
		this.login();
		
		// Destroys public keys, private keys and then certificates, skipping null slots. The first
		// failure stops the sequence, and objects already destroyed stay gone.
		try{
			if(c.getSignPubKey()!=null){
				session.destroyObject(c.getSignPubKey());
			}
			if(c.getCryptPubKey()!=null){
				session.destroyObject(c.getCryptPubKey());
			}
			if(c.getSignPriKey()!=null){
				session.destroyObject(c.getSignPriKey());
			}
			if(c.getCryptPriKey()!=null){
				session.destroyObject(c.getCryptPriKey());
			}
			if(c.getSignX509Cert()!=null){
				session.destroyObject(c.getSignX509Cert());
			}
			if(c.getCryptX509Cert()!=null){
				session.destroyObject(c.getCryptX509Cert());
			}
		}catch(Exception e){
			Pkcs11Util.logError(this.getKeyTag(),e);
			LogUtil.error(this.getKeyTag(),"delete container failed");
			throw new ContainerException(e);
		}
	}
}
