/*
 * Wraps one provider Device for the page and forwards login, certificate lookup, key management,
 * symmetric encryption and open/close to it. Most calls catch their failures and record them
 * through the owning WKCertManager's setError, so one error field serves the manager and all its
 * device wrappers; they then return 0, null or an empty string. Algorithms may be given as a
 * numeric id or as a name, and getAlg resolves them. Binary data crosses the bridge as Base64 and
 * text as GBK bytes. Streaming encryption and decryption keep one SymCrypter in defaultCrypter: an
 * init call sets it, and update and final calls then use it.
 */
package com.tellafen.crypto.webkit;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.DeviceException;

import java.security.NoSuchAlgorithmException;

public class WKDevice {
	private WKCertManager manager = null;
	private Device device = null;
	/**
	 * Set by encryptInitB64 or decryptInitB64 and shared by both, so a wrapper runs only one
	 * stream at a time. A decrypt init replaces an encrypting crypter, while a failed init leaves
	 * the previous crypter in place.
	 */
	private SymCrypter defaultCrypter = null;
	
	public WKDevice(WKCertManager manager, Device device){
		this.manager = manager;
		this.device = device;
	}
	
	public Device getDevice(){
		return this.device;
	}
	
	/**
	 * Not exposed to the page, so exceptions propagate to the Java caller.
	 */
	public Device.DeviceInfo getDeviceInfo() throws DeviceException{
		return this.device.getDeviceInfo();
	}
	
	@JavascriptInterface
	public String getName(){
		// Runs outside a try block, so an exception from getName is not recorded in the manager's
		// error.
		return this.device.getName();
	}
	
	public WKCertManager getManager(){
		return manager;
	}
	
	@JavascriptInterface
	public void uiLogin(){
		try{
			// Calls login with no arguments, whereas login(pwd) passes the page's password. Both
			// report failure only through the shared error.
			this.device.login();
		}catch(Exception e){
			this.manager.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void login(String pwd){
		try{
			this.device.login(pwd);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public int getCertCount(){
		try{
			return this.device.getCertCount();
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return 0;
		}
	}
	
	@JavascriptInterface
	public WKCert getCert(String ordinal){
		try{
			// Handles the string ordinal the same way as WKCertManager.getCert, but looks the
			// certificate up through this device.
			Cert cert = this.device.getCert(Integer.parseInt(ordinal));
			if(cert == null){
				this.manager.setError("没有对应的证书");
				return null;
			}
			return new WKCert(this.manager, cert);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public int getSignCertCount(){
		try{
			return this.device.getSignCertCount();
			
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return 0;
		}
	}
	
	@JavascriptInterface
	public WKCert getSignCert(String ordinal){
		try{
			Cert cert = this.device.getSignCert(Integer.parseInt(ordinal));
			if(cert == null){
				this.manager.setError("没有对应的证书");
				return null;
			}
			return new WKCert(this.manager, cert);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public int getEncryptCertCount(){
		try{
			return this.device.getEncryptCertCount();
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return 0;
		}
	}
	
	@JavascriptInterface
	public WKCert getEncryptCert(String ordinal){
		try{
			Cert cert = this.device.getEncryptCert(Integer.parseInt(ordinal));
			if(cert == null){
				this.manager.setError("没有对应的证书");
				return null;
			}
			return new WKCert(this.manager, cert);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public WKCert selectCert(boolean showSkf){
		try{
			return new WKCert(this.manager, this.device.selectCert(showSkf));
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public WKCert selectSignCert(boolean showSkf){
		try{
			return new WKCert(this.manager, this.device.selectSignCert(showSkf));
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public WKCert selectEncryptCert(boolean showSkf){
		try{
			return new WKCert(this.manager, this.device.selectEncryptCert(showSkf));
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public WKCert getSelectCert(){
		// Runs outside any try block and returns null without recording an error when nothing is
		// selected.
		Cert cert = this.device.getSelectCert();
		if(cert == null)
			return null;
		return new WKCert(this.manager, cert);
	}
	
	@JavascriptInterface
	public void reset(){
		this.device.reset();
		// Clearing the manager's error also clears failures recorded by other wrappers, since they
		// share the field.
		this.manager.cleanError();
	}
	
	// Numeric ids are mapped to algorithm names; other values are used as given.
	String getAlg(String alg) throws NoSuchAlgorithmException{
		// An id such as "12" is looked up in SymCrypter.AlgMap, while a name such as "AES" fails
		// to parse and comes back unchanged.
		int algId;
		try{
			algId = Integer.parseInt(alg);
		}catch(Exception e){
			return alg;
		}
		// getAlgById may throw NoSuchAlgorithmException, which propagates into the callers' catch
		// blocks.
		return SymCrypter.AlgMap.getAlgById(algId);
	}
	
	@JavascriptInterface
	public boolean supportEncryptAlg(String alg){
		try{
			// Any exception in this try, whether from parsing or from the id lookup, falls through
			// to asking the device about the string exactly as given. For example, "AES" reaches
			// isSupportSymCryptAlg unchanged.
			int algId = Integer.parseInt(alg);
			return this.device.isSupportSymCryptAlg(SymCrypter.AlgMap.getAlgById(algId));
		}catch(Exception e){
			return this.device.isSupportSymCryptAlg(alg);
		}
	}
	
	@JavascriptInterface
	public SKey generateKey(String keyType, String alg){
		try{
			return this.device.generateKey(keyType, getAlg(alg));
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public SKey importKeyB64(String keyType, String alg, String keyB64){
		try{
			// The key bytes arrive as Base64, and keyType and the resolved algorithm go to the
			// device unchanged.
			return this.device.importKey(keyType, getAlg(alg), Base64.decode(keyB64, Base64.DEFAULT));
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public String exportKeyB64(SKey key){
		try{
			// Encodes the key's raw bytes with Base64.DEFAULT, which inserts line breaks because
			// NO_WRAP is not set. A null key throws and is recorded.
			return Base64.encodeToString(key.getKey(), Base64.DEFAULT);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public SKey getKey(String keyType){
		try{
			return this.device.getKey(keyType);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public void deleteKey(SKey key){
		try{
			this.device.deleteKey(key);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public String encryptText(String text, String alg, SKey key){
		try{
			// Builds a one-shot encrypting crypter for this call only and leaves defaultCrypter
			// untouched.
			SymCrypter  crypter = this.device.createSymCrypter(getAlg(alg), true, key);
			// The text becomes GBK bytes before encryption, and the ciphertext comes back as
			// Base64.
			return Base64.encodeToString(crypter.symCrypt(text.getBytes(WKCertManager.DefualtTextCharset)), Base64.DEFAULT);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return "";
		}
	}
	
	@JavascriptInterface
	public String decryptText(String b64Text, String alg, SKey key){
		try{
			SymCrypter  crypter = this.device.createSymCrypter(getAlg(alg), false, key);
			// Reverses encryptText, taking Base64 in and giving GBK text out, so both sides need
			// the same algorithm and key.
			return new String(crypter.symCrypt(Base64.decode(b64Text, Base64.DEFAULT)), WKCertManager.DefualtTextCharset);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return "";
		}
	}
	
	@JavascriptInterface
	public String encryptB64(String dataB64, String alg, SKey key){
		try{
			SymCrypter  crypter = this.device.createSymCrypter(getAlg(alg), true, key);
			// Input and output are both Base64, so binary data passes through without any charset
			// conversion.
			return Base64.encodeToString(crypter.symCrypt(Base64.decode(dataB64, Base64.DEFAULT)), Base64.DEFAULT);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return "";
		}
	}
	
	@JavascriptInterface
	public String decryptB64(String dataB64, String alg, SKey key){
		try{
			SymCrypter  crypter = this.device.createSymCrypter(getAlg(alg), false, key);
			// Decrypted bytes come back as Base64 rather than text, unlike decryptText.
			return  Base64.encodeToString(crypter.symCrypt(Base64.decode(dataB64, Base64.DEFAULT)), Base64.DEFAULT);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return "";
		}
	}
	
	@JavascriptInterface
	public void encryptInitB64(String alg, SKey key, String ivB64){
		try{
			// A null or empty IV builds the crypter without an IV. Otherwise the IV is decoded
			// from Base64 and passed as a fourth argument.
			if(ivB64 == null || ivB64.length()==0)
				this.defaultCrypter = this.device.createSymCrypter(getAlg(alg), true, key);
			else
				this.defaultCrypter = this.device.createSymCrypter(getAlg(alg), true, key, Base64.decode(ivB64,  Base64.DEFAULT));
		}catch(Exception e){
			this.manager.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public String encryptUpdateB64(String dataB64){
		// Checks only that some init has succeeded and does not tell an encrypting crypter from a
		// decrypting one.
		if(this.defaultCrypter == null){
			this.manager.setError("还没有初始化加密");
			return "";
		}
		try{
			byte[] dataBuffer = Base64.decode(dataB64, Base64.DEFAULT);
			// The buffer is sized by getOutputLength for this input length. symCryptUpdate returns
			// how many bytes it actually wrote, and only that prefix is encoded, so a call that
			// writes 0 bytes returns "".
			byte[] outputBuffer = new byte[this.defaultCrypter.getOutputLength(dataBuffer.length)];
			int realLength = this.defaultCrypter.symCryptUpdate(dataBuffer, 0, dataBuffer.length, outputBuffer, 0);
			return  Base64.encodeToString(outputBuffer, 0, realLength, Base64.DEFAULT);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return "";
		}
	}
	
	@JavascriptInterface
	public String encryptFinalB64(){
		if(this.defaultCrypter == null){
			this.manager.setError("还没有初始化加密");
			return "";
		}
		try{
			// Finishes with no new input (an empty array and length 0) and writes into a fixed
			// 128-byte buffer, of which only realLength bytes are encoded. defaultCrypter is not
			// cleared afterwards.
			byte[] dataBuffer = new byte[0];
			byte[] outputBuffer = new byte[128];
			int realLength = this.defaultCrypter.symCryptFinal(dataBuffer, 0, 0, outputBuffer, 0);
			return  Base64.encodeToString(outputBuffer, 0, realLength, Base64.DEFAULT);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return "";
		}
	}
	
	@JavascriptInterface
	public void decryptInitB64(String alg, SKey key, String ivB64){
		try{
			// Follows the same IV rule as encryptInitB64 but passes false, and the result
			// overwrites any encrypt stream in progress.
			if(ivB64 == null || ivB64.length()==0)
				this.defaultCrypter = this.device.createSymCrypter(getAlg(alg), false, key);
			else
				this.defaultCrypter = this.device.createSymCrypter(getAlg(alg), false, key, Base64.decode(ivB64, Base64.DEFAULT));
		}catch(Exception e){
			this.manager.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public String decryptUpdateB64(String dataB64){
		if(this.defaultCrypter == null){
			this.manager.setError("还没有初始化解密");
			return "";
		}
		try{
			byte[] dataBuffer = Base64.decode(dataB64, Base64.DEFAULT);
			// Uses the same buffer sizing and realLength trimming as encryptUpdateB64.
			byte[] outputBuffer = new byte[this.defaultCrypter.getOutputLength(dataBuffer.length)];
			int realLength = this.defaultCrypter.symCryptUpdate(dataBuffer, 0, dataBuffer.length, outputBuffer, 0);
			return  Base64.encodeToString(outputBuffer, 0, realLength, Base64.DEFAULT);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return "";
		}
	}
	
	@JavascriptInterface
	public String decryptFinalB64(){
		if(this.defaultCrypter == null){
			this.manager.setError("还没有初始化解密");
			return "";
		}
		try{
			// Uses the same fixed 128-byte final buffer as encryptFinalB64.
			byte[] dataBuffer = new byte[0];
			byte[] outputBuffer = new byte[128];
			int realLength = this.defaultCrypter.symCryptFinal(dataBuffer, 0, 0, outputBuffer, 0);
			return  Base64.encodeToString(outputBuffer, 0, realLength, Base64.DEFAULT);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
			return "";
		}
	}
	
	@JavascriptInterface
	public void format(String adminPwd, String maxPinRetryCount){
		try{
			// maxPinRetryCount is passed on as a string and is not parsed here.
			this.device.format(adminPwd, maxPinRetryCount);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void initPassword(String adminPassword, String newPassword){
		try{
			this.device.initPassword(adminPassword, newPassword);
		}catch(Exception e){
			this.manager.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void connectDevice(){
		try{
			// connectDevice and disconnectDevice map to the device's open and close.
			this.device.open();
		}catch(Exception e){
			this.manager.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public void disconnectDevice(){
		try{
			this.device.close();
		}catch(Exception e){
			this.manager.setError(e.getMessage());
		}
	}
	
	
	
}
