/*
 * Wraps an OnlineEnroll for the server-side enrollment calls and adds a local two-step certificate
 * flow on a device. createCertRequest creates a container on the device, generates a key pair in
 * it and returns a Base64 PKCS#10 request. installCertResponse then installs the server's reply
 * into that same container. The device and container are kept in fields between the two calls, so
 * installCertResponse must follow a successful createCertRequest on the same instance. Failures in
 * both steps are not thrown; they are reported through the device manager's setError, and the
 * caller sees a null result or no effect.
 */
package com.tellafen.crypto.enroll.webkit;

import android.content.Context;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.PKCS10CertRequest;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.webkit.WKCert;
import com.tellafen.crypto.webkit.WKDevice;

public class WKCertEnroll {

	private static final String REQUEST_PKCS10 = "PKCS10";
	private static final String RESPONSE_PKCS7_A_PFX = "PKCS7_A_PFX";
	
	private Context context;
	
	private OnlineEnroll enroll;
	
	/**
	 * Set only when createCertRequest reaches container creation, and read by installCertResponse
	 * to know where the reply goes.
	 */
	private Container currentContainer;
	/**
	 * Replaced on every createCertRequest call, even when that call fails.
	 */
	private WKDevice currentDevice;
	
	public WKCertEnroll(Context context){
		this.context = context;
		
		enroll = new OnlineEnroll(this.context);
		currentContainer = null;
	}
	
	public void getCheckCode(String userId) throws OnlineException{
		enroll.getCkeckCode(userId);
	}
	
	public ApplyFormResponse getApplyForm(String userId,String appType) throws OnlineException{
		ApplyFormResponse rps = new ApplyFormResponse();
		
		// The result comes entirely from OnlineEnroll; the object built above is replaced.
		rps = enroll.getApplyForm(userId, appType);
		
		return rps;
	}
	
	public ApplyDataResponse getApplyData(String userId,String appDataId) throws OnlineException{
		ApplyDataResponse rsp = new ApplyDataResponse();
		
		rsp = enroll.getApplyData(userId, appDataId);
		
		return rsp;
	}
	
	public void applyChargePlan(String userId,String chargePlan) throws OnlineException{
		enroll.applyChargePlan(userId, chargePlan);
	}
	
	public String requestNew(RequestForm form) throws OnlineException{
		return enroll.requestNew(form);
	}
	
	/**
	 * Only alg "RSA" with reqFormat "PKCS10" produces a request, signed with SHA1WithRSA over
	 * subj. Any other combination, or an exception, returns null and records the error on dev's
	 * manager.
	 */
	public String createCertRequest(WKDevice dev,String alg,int keylen,String reqFormat,String subj){
		currentDevice = dev;
		String rps = null;
		
		try {
			if(alg.equals("RSA")){
				if(reqFormat.equals(REQUEST_PKCS10)){
					// A new container is created on every successful path, so an earlier container
					// is no longer tracked after this call.
					currentContainer = currentDevice.getDevice().createContainer(alg);
					currentContainer.generateKeyPair(keylen);
					
					PKCS10CertRequest req = new PKCS10CertRequest("SHA1WithRSA",subj,null,null);
					req.generate(currentContainer);
					rps = req.getPKCS10B64();
				}else{
					currentDevice.getManager().setError("不支持的证书请求格式："+reqFormat);
				}
			}else{
				currentDevice.getManager().setError("不支持的容器类型："+alg);
			}
		} catch (Exception e) {
			currentDevice.getManager().setError(e.getMessage());
		}
		
		return rps;
	}
	
	public void installCertResponse(String rspfmt,String rsp){
		// Both fields must come from an earlier createCertRequest, otherwise the reply has no key
		// pair to attach to.
		if(currentContainer != null && currentDevice != null){
			try {
				if(rspfmt.equals(RESPONSE_PKCS7_A_PFX)){
					String signData = null;
					String encryptData = null;
					
					// sign part and optional encrypt part are separated by '|'
					String[] pp = rsp.split("\\|");
					// For "A|B", signData is "A" and encryptData is "B". For "A" alone,
					// encryptData stays null. For "A|B|C", pp has three parts, so encryptData also
					// stays null.
					signData = pp[0];
					if(pp.length == 2)
						encryptData = pp[1];
					
					PKCS7AndPFXCertResponse rpObj = new PKCS7AndPFXCertResponse(currentDevice.getManager().getContext(),signData,encryptData,"123456");
					rpObj.install(currentContainer);
				}else{
					currentDevice.getManager().setError("不支持的证书回应格式:"+rspfmt);
				}
			} catch (Exception e) {
				currentDevice.getManager().setError(e.getMessage());
			}
		}else{
			currentDevice.getManager().setError("还没有生成证书请求");
		}
		
	}
	
	public void updateCert(WKCert cert,String updateMsg){
	}
}
