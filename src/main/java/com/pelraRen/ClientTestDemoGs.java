/*
 * Command-line test client for a signature preservation service. main calls only getSignContent,
 * while saveSignature and verifySignature build the other two requests the same way. Each method
 * creates an InterfaceServiceImpl, passes the endpoint through ClientTestDemo.server, sends fixed
 * sample values and prints the JSON it gets back.
 */
package com.pelraRen;

import com.pelraRen.service.impl.InterfaceServiceImpl;

import java.util.Date;

import org.json.JSONObject;

/**
 * 客户端测试类
 */
public class ClientTestDemoGs {

	/**
	 * 执行方法
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// 获取待签名原文串
		getSignContent();

	}

	/**
	 * 1.根据appNo获取待签名原文串
	 * url http://IP:端口/preservation/signatureService/ceshiThird
	 * @throws Exception
	 */
	public static void getSignContent() throws Exception
	{
		// 测试参数
		InterfaceServiceImpl interfaceServiceImpl = new InterfaceServiceImpl();
		// The endpoint goes through ClientTestDemo.server before use; appNo and certSn are the
		// sample values sent to getSignContent.
		String url=ClientTestDemo.server("http://127.0.0.1:8081/preservation/signatureService/ceshiThird");
		String appNo="12130104201808095031";
		String certSn ="00000019900101000X";

		//调用方法获取结果
		JSONObject result = interfaceServiceImpl.getSignContent(url,appNo,certSn);//调用方法
		// Prints the service reply as JSON text with a fixed marker prefix so it stands out in
		// console output.
		System.out.println("--------------json----------------"+result.toString());
	}

	/**
	 * 2.保存委托书签署信息
	 * url http://IP:端口/preservation/signatureService/saveSignature
	 * @throws Exception
	 */
	public static void saveSignature() throws Exception
	{
		// Taken at call time and placed in signJson0 as the signing time.
		Date signTime=new Date();
		// 测试参数
		InterfaceServiceImpl interfaceServiceImpl = new InterfaceServiceImpl();
		String url=ClientTestDemo.server("http://127.0.0.1:8081/preservation/signatureService/saveSignature");
		JSONObject param=new JSONObject();

		String appNo="12130105201808135000";
		// Base64 certificate encoding sent unchanged under the key signCert.
		String signCert="MIID7TCCAtWgAwIBAgIIcxIA0wAFdrcwDQYJKoZIhvcNAQEFBQAwaTELMAkGA1UEBhMCQ04xDjAMBgNVBAgTBUhlYmVpMRUwEwYDVQQHEwxTaGlqaWF6aHVhbmcxDjAMBgNVBAoTBWhlYmNhMQ4wDAYDVQQLEwVoZWJjYTETMBEGA1UEAxMKSGVCZWlSU0FDQTAeFw0xODA3MjQwNzQ0MTVaFw0xOTA3MjQwNzQ0MTVaMIGqMRIwEAYDVQQIDAnmsrPljJfnnIExDjAMBgNVBAoMBWhlYmNhMQ4wDAYDVQQLDAVoZWJjYTEpMCcGA1UECwwgNDAyODQ5ZWU2MDM1OGVjZjAxNjA0NDVkMDY2YzEwMDgxGDAWBgNVBCoMD+mrmOS/iumjnjY5MjkxNjEbMBkGA1UEAQwSMTMwMTIxMTk4OTAyMTgxODM2MRIwEAYDVQQDDAnpq5jkv4rpo54wWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATsdUit2h7/s78PodtQhZVHmmcXpm4n+smVxVIdg1TQAi2OmjM/FehKkTmuMmk71s5Tdpk/mxf5M0EUzJ4N8XB7o4IBIDCCARwwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBS36HwLV2aA9lGeUCcH9wBPvW1+ZzBABgNVHR8EOTA3MDWgM6Axhi9odHRwOi8vY3JsLmhlYmNhLmNvbS9jcmxkb3dubG9hZC9IZUJlaVJTQUNBLmNybDBLBggrBgEFBQcBAQQ/MD0wOwYIKwYBBQUHMAKGL2h0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hlQmVpUlNBQ0EuY2VyMB0GA1UdDgQWBBSQZ911jcHUCYgdGUKxgzUMMg+S4zANBgkqhkiG9w0BAQUFAAOCAQEAQNaqCzKDW5qbqqlwEDp13n0HuXvaVhXGZFEHYGkaw7vwu406tJk2PQpz4KmKeia+M+oHsiv17OCRYoe8rYHFaIeeRH0veGIvbEadk80bB6cuHWdr0fYlOwn9yTEORnl3QbszWGSfMZlzMuQ7+PmZsSZ9NEDunAsrxxJT/jTOq7/iKtKsYpFAvmm48U3ugjX/YQfQbnvvatvYuWFjZfa0VgO/aLngcndgdZ/kESLr6k3W8IL/OiqTBLCOE4/nL6BAjKQoSdpzOxJQPo592bLorODzplprR5BgMvzQv6gMKAYvqVtnpYZ61Ro4/XOuaWLq3U3vuhaTk9uKBkcUR7D4uw==";//签名证书编码
		String signerCertID="000000198001010001";// 证书id
		int signSize=1;// 签名点个数

		// 签名信息
		param.put("appNo", appNo);
		param.put("signerCertID", signerCertID);
		// signSize is 1, and exactly one entry, signJson0, is added below, so the count and the
		// entries agree.
		param.put("signSize", signSize);
		param.put("signCert", signCert);

		//每一个签名信息按照此标签单独记录
		JSONObject signJson0=new JSONObject();
		signJson0.put("attachId", 341);//签名点id
		signJson0.put("signSources", "测试");//签名原文
		signJson0.put("signature", "55MEUCIQC5xPj7D1KdLYEAeR2VT6iz2qgjITHmdTpbJUEVQOZsjgIgS+1kFr2MV/GxXvgaWZGDxNPkpZy4ETrjoKlO42b6rJU=");//签名值
		signJson0.put("signTime", signTime);//签名时间
		// The nested signature object is stored in param under the key signJson0, next to the
		// top-level fields.
		param.put("signJson0", signJson0);

		//调用方法获取结果
		JSONObject result = interfaceServiceImpl.saveSignature(url,param);//调用方法
		System.out.println("--------------json----------------"+result.toString());
	}

	/**
	 * 3.验证签名
	 * url http://IP:端口/preservation/signatureService/verifySignature
	 * @throws Exception
	 */
	public static void verifySignature() throws Exception
	{
		// 测试参数
		InterfaceServiceImpl interfaceServiceImpl = new InterfaceServiceImpl();
		String url=ClientTestDemo.server("http://127.0.0.1:8081/preservation/signatureService/verifySignature");
		String appNo="12130105201808135000";
		String signerCertID="000000198001010001";// 证书id
		String signature="3419";// 签名值
		// 调用方法获取结果
		JSONObject result = interfaceServiceImpl.verifySignature(url,appNo,signerCertID,signature);//调用方法
		System.out.println("--------------json----------------"+result.toString());
	}

}
