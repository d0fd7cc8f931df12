/*
 * Verifies a fixed signature over the bytes of "hello" against the public key of an embedded X.509
 * certificate, using SM3WithSM2, then prints the elapsed milliseconds and the pass or fail result.
 * The provider must be registered first, because both lookups name it.
 */
package com.tellafen.ext.test;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.util.encoders.Base64;

public class TestSM3WithSM2 {

	public static void main(String[] args) throws Exception  {
		// Must come before the getInstance calls below, which ask for "BC2" by name and throw if
		// no such provider is registered.
		Security.addProvider(new BouncyCastleProvider());
		
		// Timing starts here, so the printed interval covers certificate parsing as well as
		// verification.
		long s = System.currentTimeMillis();

		CertificateFactory cff = CertificateFactory.getInstance("X.509",
				"BC2");

		ByteArrayInputStream byteIs = new ByteArrayInputStream(Base64.decode("MIIDPzCCAuSgAwIBAgIIdB8A1QAA4QcwDAYIKoEcz1UBg3UFADBmMQswCQYDVQQGEwJDTjEOMAwGA1UECAwFaGViZWkxFTATBgNVBAcMDHNoaWppYXpodWFuZzEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRAwDgYDVQQDDAdIQlNNMkNBMB4XDTEzMDQyMjE2MDAwMFoXDTE0MDQyMzE1NTk1OVowgcMxCzAJBgNVBAYTAkNOMQ8wDQYDVQQIDAbmsrPljJcxDzANBgNVBAcMBumaj+acujEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRUwEwYDVQQLDAzmtYvor5Xpobnnm64xHTAbBgNVBCoMFOWuieWFqOmCrkVDQzAxODg5NDc0MRIwEAYDVQQBDAk4ODg4ODg4ODExDzANBggqgRyG70oBAwwBMDEXMBUGA1UEAwwO5a6J5YWo6YKuRUNDMDEwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAATzaBNihX1ISvwB4R86xUNY+CerHFdF1cZZdMXHb60CdiyN2v8N0B4ilSLxRXNrEYWUAJpxQ6Ylr3bGTJ6cQn5wo4IBGjCCARYwDAYDVR0TBAUwAwEBADAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwQwCwYDVR0PBAQDAgDAMBEGCWCGSAGG+EIBAQQEAwIAgDAfBgNVHSMEGDAWgBR6ML2l4fY1wq1dD2bVdVm6PoWVHTA9BgNVHR8ENjA0MDKgMKAuhixodHRwOi8vY3JsLmhlYmNhLmNvbS9jcmxkb3dubG9hZC9IQlNNMkNBLmNybDBIBggrBgEFBQcBAQQ8MDowOAYIKwYBBQUHMAKGLGh0dHA6Ly9jcmwuaGViY2EuY29tL2NybGRvd25sb2FkL0hCU00yQ0EuY2VyMB0GA1UdDgQWBBQXno2N/xiBkJTqlJDa/0ZdfwLmIDAMBggqgRzPVQGDdQUAA0cAMEQCIEx+BHdGwlP9KSxera0lMVtnht5kyMycAviLS8zOFFVuAiBfhfVq9Sda6NL+pN5IwwLMpj0/wrKtyv3ugDVr9JQ6yQ=="
				.getBytes()));

		X509Certificate cert = (X509Certificate) cff
				.generateCertificate(byteIs);
		byteIs.close();

		PublicKey puk = cert.getPublicKey();
		// These must be exactly the bytes that were signed; any change to the text makes verify
		// return false.
		byte[] signData = "hello"
				.getBytes();
		byte[] sign = convert2Byte();
		
		Signature signature = Signature.getInstance("SM3WithSM2", "BC2");
		signature.initVerify(puk);
		signature.update(signData);
		// Returns false for a signature that does not match, but throws SignatureException if the
		// bytes are not a well-formed signature.
		boolean flag = signature.verify(sign);
		
		long e = System.currentTimeMillis();

		System.out.println((e - s) + "毫秒");

		// The labels read "verification result", then "passed" or "not passed".
		System.out.println("验签结果：" + (flag ? "通过" : "不通过"));
	}
	
	// Fixed test signature over "hello", DER-encoded and Base64-wrapped
	static byte[] convert2Byte() throws Exception  {  
		return Base64.decode("MEQCIIoEhoHLzNZDrDwWSOmVAGJp0RWjqgWiz9L155sSAHfSAiCRSawmTgA6whRP+oT9pOFtqE0dBaR9IzEkADA+c+d/Kg==");
    }  
}
