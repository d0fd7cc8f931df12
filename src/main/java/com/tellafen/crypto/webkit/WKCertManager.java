/*
 * Exposes a certificate and device provider to JavaScript in a WebView. The constructor configures
 * the provider manager and registers this object on the page under the name WKCertManager. Each
 * annotated method forwards to the provider manager fetched from ProviderManager.Factory and wraps
 * returned certificates and devices in WKCert and WKDevice objects, which keep a reference back to
 * this manager. No annotated method throws across the bridge: a failure stores the exception
 * message in one error field and returns 0, null or nothing. Successful calls leave that field
 * untouched, so a message stays until cleanError or reset clears it or a later failure replaces
 * it.
 */
package com.tellafen.crypto.webkit;

import android.content.Context;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ObjectFactory;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.CryptoException;

public class WKCertManager {
	/**
	 * An empty string means no error. Every WKDevice built from this manager reports its failures
	 * here through setError.
	 */
	private String error = "";
	private WebView webView = null;
	private Context context = null;
	/**
	 * Charset that WKDevice uses to turn text into bytes before encryption and back into text
	 * after decryption.
	 */
	public final static String DefualtTextCharset = "gbk";
	
	public WebView getWebView(){
		return this.webView;
	}
	
	public Context getContext(){
		return this.context;
	}
	
	/**
	 * Sets the context and license on the provider manager before registering this object with the
	 * page, so page code cannot reach an unconfigured manager. If either step throws, the
	 * constructor fails before addJavascriptInterface and no bridge object is added.
	 */
	public WKCertManager(Context context, WebView webView) throws CryptoException{
		this.webView = webView;
		this.context = context;
		this.getProviderManager().setContext(context);
		this.getProviderManager().setLicense("YOUR_LICENSE_KEY");
		// Only methods marked @JavascriptInterface can be called from the page under this name.
		// getWebView, getContext, setError and finalizeManager can only be called from Java.
		webView.addJavascriptInterface(this, "WKCertManager");
	}
	
	/**
	 * Fetched from the factory on every call rather than cached. A CryptoException here is caught
	 * and recorded by the annotated callers, but the constructor lets it propagate.
	 */
	private ProviderManager getProviderManager() throws CryptoException{
		return ProviderManager.Factory.getInstance(context);
	}
	
	@JavascriptInterface
	public void initialize(){
		try{
			this.getProviderManager().initialize();
		}catch(Exception e){
			this.setError(e.getMessage());
		}
	}
	
	/**
	 * Finalizes the shared provider manager. Named apart from Object.finalize, which the collector
	 * calls on a facade no one holds any more while the manager is still in use.
	 */
	public void finalizeManager(){
		try{
			this.getProviderManager().finalize();
		}catch(Exception e){
			this.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public int getVersion(){
		try{
			Version version = this.getProviderManager().getVersion();
			// Packs major and minor into one int for the page: version 2.15 gives 2*1000+15 =
			// 2015. A failure returns 0.
			return version.getMajorVersion() * 1000 + version.getMinorVersion();
		}catch(Exception e){
			this.setError(e.getMessage());
			return 0;
		}
	}
	
	@JavascriptInterface
	public int getAssistorVersion(){
		try{
			// Reads the version from the config built from the assistor, not from the provider
			// manager, and packs it the same way as getVersion.
			Version version = CryptoConfigFactory.getInstance(this.context).createFromAssistor(this.context).getVersion();
			return version.getMajorVersion() * 1000 + version.getMinorVersion();
		}catch(Exception e){
			this.setError(e.getMessage());
			return 0;
		}
	}
	
	@JavascriptInterface
	public void reloadDevice(){
		// Closes every open device first, then enumerates again through loadDevice.
		this.closeAllDevice();
		this.loadDevice();
	}
	
	@JavascriptInterface
	public void reset(){
		try{
			// Any failure from reset is ignored, and the error field is cleared afterwards either
			// way, so the page sees no error after this call.
			this.getProviderManager().reset();
		}catch(Exception e){
		}
		this.cleanError();
	}
	
	@JavascriptInterface
	public void loadDevice(){
		try{
			// Enumerates through listCert only when the provider has no device list yet, so
			// repeated calls do not enumerate again.
			if(this.getProviderManager().getDevices() == null)
				this.getProviderManager().listCert();
		}catch(Exception e){
			this.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public int getCertCount(){
		try{
			return this.getProviderManager().getCertCount();
		}catch(Exception e){
			this.setError(e.getMessage());
			return 0;
		}
	}
	
	@JavascriptInterface
	public WKCert getCert(String ordinal){
		try{
			// The page passes ordinals as strings. A non-numeric one throws NumberFormatException,
			// which the catch turns into null plus the exception message.
			Cert provider_cert = this.getProviderManager().getCert(Integer.parseInt(ordinal));
			// A missing certificate is reported with a fixed message, since there is no exception
			// message to store.
			if(provider_cert == null){
				this.setError("没有对应的证书");
				return null;
			}
			return new WKCert(this, provider_cert);
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public int getSignCertCount(){
		try{
			return this.getProviderManager().getSignCertCount();
		}catch(Exception e){
			this.setError(e.getMessage());
			return 0;
		}
	}
	
	@JavascriptInterface
	public WKCert getSignCert(String ordinal){
		try{
			Cert provider_cert = this.getProviderManager().getSignCert(Integer.parseInt(ordinal));
			if(provider_cert == null){
				this.setError("没有对应的证书");
				return null;
			}
			return new WKCert(this, provider_cert);
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public int getEncryptCertCount(){
		try{
			return this.getProviderManager().getEncryptCertCount();
		}catch(Exception e){
			this.setError(e.getMessage());
			return 0;
		}
	}
	
	@JavascriptInterface
	public WKCert getEncryptCert(String ordinal){
		try{
			Cert provider_cert = this.getProviderManager().getEncryptCert(Integer.parseInt(ordinal));
			if(provider_cert == null){
				this.setError("没有对应的证书");
				return null;
			}
			return new WKCert(this, provider_cert);
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public WKCert selectCert(boolean showSkf){
		try{
			// Whatever the provider's selectCert returns is wrapped as it is, and showSkf is
			// passed through unchanged.
			return new WKCert(this, this.getProviderManager().selectCert(showSkf));
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public WKCert selectSignCert(boolean showSkf){
		try{
			return new WKCert(this, this.getProviderManager().selectSignCert(showSkf));
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public WKCert selectEncryptCert(boolean showSkf){
		try{
			return new WKCert(this, this.getProviderManager().selectEncryptCert(showSkf));
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public WKCert getSelectCert(){
		try{
			Cert provider_cert = this.getProviderManager().getSelectCert();
			if(provider_cert == null){
				this.setError("没有对应的证书");
				return null;
			}
			return new WKCert(this, provider_cert);
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public int getDeviceCount(){
		try{
			return this.getProviderManager().getDeviceCount();
		}catch(Exception e){
			this.setError(e.getMessage());
			return 0;
		}
	}
	
	@JavascriptInterface
	public WKDevice getDevice(String ordinal){
		try{
			Device device = this.getProviderManager().getDevice(Integer.parseInt(ordinal));
			return new WKDevice(this, device);
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public WKDevice getSelectDevice(){
		try{
			Device device = this.getProviderManager().getSelectDevice();
			if(device == null){
				this.setError("没有对应的设备");
				return null;
			}
			return new WKDevice(this, device);
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public WKDevice selectDevice(boolean showSkf){
		try{
			return new WKDevice(this, this.getProviderManager().selectDevice(showSkf));
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public void closeAllDevice(){
		try{
			this.getProviderManager().closeAllDevice();
		}catch(Exception e){
			this.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public WKCert createCertFromB64(String certB64){
		try{
			// Builds an empty Cert from the ObjectFactory and fills it by parsing the Base64 text.
			// A parse failure yields null and the parser's message.
			Cert cert = ObjectFactory.getInstance(this.context).createCert();
			cert.parse(certB64);
			return new WKCert(this, cert);
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public WKDevice createFileDevice(String filename, String fileType, String position){
		try{
			// Only the exact string "Memory" selects in-memory storage. Any other position,
			// including "memory", falls back to SDCard, and a null position throws and is recorded
			// as an error.
			ProviderManager.FileDevicePosition pos = ProviderManager.FileDevicePosition.SDCard;
			if(position.equals("Memory"))
				pos = ProviderManager.FileDevicePosition.Memory;
			
			Device device = null;
			// File types are matched case-sensitively against "BKS" and "PKCS12". Anything else
			// records an error and returns null without calling the provider.
			if(fileType.equals("BKS")){
				device = this.getProviderManager().createFileDevice(filename, FileType.BKS, pos);
			}else if(fileType.equals("PKCS12")){
				device = this.getProviderManager().createFileDevice(filename, FileType.PKCS12, pos);
			}else{
				this.setError("不支持的文件类型");
				return null;
			}
			return new WKDevice(this, device);
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	
	@JavascriptInterface
	public void deleteFileDevice(WKDevice device){
		try{
			// Takes the Device back out of the wrapper that createFileDevice returned. A null
			// wrapper throws and is recorded.
			this.getProviderManager().deleteFileDevice(device.getDevice());
		}catch(Exception e){
			this.setError(e.getMessage());
		}
	}
	
	@JavascriptInterface
	public WKDevice createFileDeviceWithPKCS12(String filename, String fileType, String pkcs12B64, String pwd, String position){
		try{
			ProviderManager.FileDevicePosition pos = ProviderManager.FileDevicePosition.SDCard;
			if(position.equals("Memory"))
				pos = ProviderManager.FileDevicePosition.Memory;
			
			Device device = null;
			if(fileType.equals("BKS")){
				// The PKCS12 content arrives as Base64 and is decoded before it is handed to the
				// provider with the password. Malformed Base64 makes decode throw
				// IllegalArgumentException, which is recorded like any other failure.
				device = this.getProviderManager().createFileDeviceWithPKCS12(filename, FileType.BKS, Base64.decode(pkcs12B64, Base64.DEFAULT), pwd, pos);
			}else if(fileType.equals("PKCS12")){
				device = this.getProviderManager().createFileDeviceWithPKCS12(filename, FileType.PKCS12, Base64.decode(pkcs12B64, Base64.DEFAULT), pwd, pos);
			}else{
				this.setError("不支持的文件类型");
				return null;
			}
			return new WKDevice(this, device);
		}catch(Exception e){
			this.setError(e.getMessage());
			return null;
		}
	}
	

	@JavascriptInterface
	public WKUtil getUtil(){
		// Returns a new wrapper on every call.
		return new WKUtil(this);
	}
	
	@JavascriptInterface
	public void cleanError(){
		this.error = "";
	}
	
	@JavascriptInterface
	public boolean hasError(){
		// A null error counts as no error, just like an empty one. setError stores e.getMessage(),
		// which is null for an exception without a message, so such a failure leaves hasError
		// false.
		return this.error != null && this.error.length() != 0;
	}
	
	@JavascriptInterface
	public String getError(){
		return this.error;
	}
	
	/**
	 * Public but not annotated, so WKDevice can report its failures here while the page cannot
	 * call it.
	 */
	public void setError(String error){
		this.error = error;
	}
}
