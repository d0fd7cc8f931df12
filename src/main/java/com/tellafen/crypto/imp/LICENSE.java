/*
 * Holds one process-wide license, read from an encrypted string and then checked against the
 * running Android app. setLicense decrypts the string with DES, Base64-decodes the result, parses
 * it as XML, and stores type, limitTime or limitPackage, and limitDevice in fields. checkLicense
 * reads those fields, and for standard licenses the Context given to setContext, and returns a
 * CheckLicenseResult. setLicense, and setContext for standard licenses, must therefore run before
 * checkLicense.
 */
package com.tellafen.crypto.imp;

import android.content.Context;

import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.imp.config.ConfigUtil;
import com.tellafen.crypto.util.DES;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org2.bouncycastle.util.encoders.Base64;

public class LICENSE {
	/**
	 * Shared instance, created on the first getInstance call and returned by every later call.
	 */
	private static LICENSE license;
	// debug,standard
	private String type;
	// ios,android
	private String limitDevice;
	// standard版使用,如com.tellafen.test
	private String limitPackage;
	// "yyyy-MM-dd",debug版使用
	private String limitTime;
	private Context context;
		
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public static LICENSE getInstance() {
		  if (license == null) {
			  license= new LICENSE();
		      return license;
		  } else {
			  return license;
		  }
	}
	
	
	/**
	 * Every failure in the try block is rethrown as a CryptoConfigException with the original
	 * exception's message. This covers decryption, decoding, XML parsing, the explicit checks and
	 * attribute reads. Only the first child element of the single "editions" node is read, and any
	 * further children are ignored.
	 */
	public void setLicense(String licenseString) throws CryptoConfigException{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document document;
		try {
			document = factory.newDocumentBuilder().parse(
					new ByteArrayInputStream(Base64
			                .decode(DES.decrypt(licenseString).getBytes("utf-8"))));
			Element root = document.getDocumentElement();
			NodeList providerNode = root.getElementsByTagName("editions");
			if (providerNode == null) {
				CryptoConfigException e = new CryptoConfigException();
				e.setDetailMessage("miss providers node");
				throw e;
			}
			if (providerNode.getLength() != 1) {
				CryptoConfigException e = new CryptoConfigException();
				e.setDetailMessage("too many providers node");
				throw e;
			}
			
			List<Element> providerElementList = ConfigUtil.childElements(providerNode.item(0));
			type = ConfigUtil.getAttribute(providerElementList.get(0), "type");
			// The type decides which limit is read: "debug" reads limitTime and "standard" reads
			// limitPackage. Any other value fails, and the limit that is not read keeps its
			// earlier value.
			if (type.equals("debug"))
				limitTime = ConfigUtil.getAttribute(providerElementList.get(0), "limitTime");
			else if (type.equals("standard"))
				limitPackage = ConfigUtil.getAttribute(providerElementList.get(0), "limitPackage");
			else
				throw new Exception("illegal type attribute");
			
			limitDevice = ConfigUtil.getAttribute(providerElementList.get(0), "limitDevice");
		} catch (Exception e) {
			CryptoConfigException ce = new CryptoConfigException();
			ce.setDetailMessage(e.getMessage());
			throw ce;
		}

	}
	
	/**
	 * Checks run in order and return at the first failure. type stays null until setLicense has
	 * read it.
	 */
	public CheckLicenseResult checkLicense(){
		CheckLicenseResult result = new CheckLicenseResult();
		if (type == null){
			result.setResult(0);
			result.setMessage("未设置License,或License错误");
			return result;
		}
		
		if (type.equals("debug")){
			//runtime的限制
			if(limitDevice.equals("IOS")){
				result.setResult(0);
				result.setMessage("该License不支持android设备");
				return result;
			}
			Date curDate = new Date();
			// The parsed limit is midnight at the start of that day in the default time zone, so
			// the license counts as expired once that day begins. It is valid only for moments
			// before that midnight.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); 
			try {
				Date limit = format.parse(limitTime);
				if (limit.before(curDate)){
					result.setResult(0);
					result.setMessage("License已过期");
					return result;
				}
			} catch (ParseException e) {
				result.setResult(0);
				result.setMessage("License日期格式错误");
				return result;
			}
		}else if(type.equals("standard")){
			if(limitDevice.equals("IOS")){
				result.setResult(0);
				result.setMessage("该License不支持android设备");
				return result;
			}
			// A standard license is bound to one app, whose package name must equal limitPackage
			// exactly.
			String cur = context.getPackageName();
			if (!limitPackage.equals(cur)){
				result.setResult(0);
				result.setMessage("License不支持该应用");
				return result;
			}
		}
		
		// Reached only when every check for the license type has passed.
		result.setResult(1);
		result.setMessage(""); 
		return result;
	}
	
	/**
	 * Inner class, so each result is created through the enclosing LICENSE instance, as
	 * checkLicense does.
	 */
	public class CheckLicenseResult{
		//0:false  1:ok
		private int result;
		private String message;
		public int getResult() {
			return result;
		}
		public void setResult(int result) {
			this.result = result;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		
		
	}
}
