/*
 * Installs a certificate response into a Container. A PKCS#7 SignedData blob supplies the signing
 * certificate, and an optional PKCS#12 blob supplies the encryption key pair and its certificate.
 * The constructors either store raw bytes or Base64-decode string input. install() then runs the
 * two private steps in a fixed order: the signing certificate first, and the PKCS#12 part only
 * when one was supplied. Both steps parse through the BouncyCastle provider registered in the
 * static block and report any failure as CertResponseInstallException. main runs the same parsing
 * on embedded Base64 data and prints what it finds.
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;

import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cms.CMSSignedData;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.util.Store;
import org2.bouncycastle.util.encoders.Base64;

public class ECCCertResponse implements CertResponse {
	/**
	 * Registering at class load makes the provider named by BC exist before any getInstance(...,
	 * BC) call below; without it those calls throw NoSuchProviderException. A repeated addProvider
	 * for an already installed provider just returns -1.
	 */
	static
	{
		Security.addProvider(new BouncyCastleProvider());
	}
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	private Context context;
	/**
	 * DER bytes of a CMS SignedData structure; the certificates inside it are read, not the signed
	 * content.
	 */
	private byte[] pkcs7;
	/**
	 * A null value means there is no encryption part, and install skips installCryptCert.
	 */
	private byte[] pfx;
	/**
	 * Used twice: once to load the PKCS#12 store and again to open its key entry.
	 */
	private String pfxPassword;
	
	public ECCCertResponse(Context context, byte[] pkcs7) {
		this(context, pkcs7, null, null);
	}
	
	/**
	 * Delegates to the four-argument String constructor, which Base64-decodes pkcs7 and leaves pfx
	 * null.
	 */
	public ECCCertResponse(Context context, String pkcs7) {
		this(context, pkcs7, null, null);
	}
	
	public ECCCertResponse(Context context, byte[] pkcs7, byte[] pfx, String pfxPassword) {
		this.context = context;
		this.pkcs7 = pkcs7;
		this.pfx = pfx;
		this.pfxPassword = pfxPassword;
	}
	
	public ECCCertResponse(Context context, String pkcs7, String pfx, String pfxPassword) {
		this.context = context;
		this.pkcs7 = Base64.decode(pkcs7);
		// A null pfx string stays null so install skips the PKCS#12 step; pkcs7 is always decoded.
		if(pfx != null) this.pfx = Base64.decode(pfx);
		this.pfxPassword = pfxPassword;
	}
	
	/**
	 * Parses pkcs7 as SignedData, converts its first embedded certificate to a JCA
	 * X509Certificate, and stores its DER encoding as the container's signing certificate.
	 */
	private void installSignCert(Container container) throws CertResponseInstallException {
		try
		{
			CMSSignedData signedData = new CMSSignedData(pkcs7);
			Store certs = signedData.getCertificates();
			// A null selector matches every certificate in the store, so with several certificates
			// only the first in iteration order is installed.
			Collection<X509CertificateHolder> all = certs.getMatches(null);
			if(all.isEmpty())
			{
				// This throw sits inside the try, so the catch below wraps it in a new
				// CertResponseInstallException and the detail message ends up on the cause.
				CertResponseInstallException e = new CertResponseInstallException();
				e.setDetailMessage("签名证书不存在");
				throw e;
			}
			X509CertificateHolder holder = all.iterator().next();
			// The holder's ASN.1 structure is re-encoded and parsed by the BC X.509 factory to get
			// a java.security certificate, whose encoding is then passed on.
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
			InputStream in = new ByteArrayInputStream(holder.toASN1Structure().getEncoded());
			X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
			in.close();
			// true selects the signing-certificate slot; installCryptCert passes false for the
			// encryption certificate.
			container.setCert(true, Cert.Creator.create(context, cert.getEncoded()));
		}
		catch(Exception e)
		{
			throw new CertResponseInstallException(e);
		}
	}
	
	/**
	 * Loads pfx as a PKCS#12 store, takes the key entry under its first alias, and installs that
	 * private key, the public key from the entry's certificate, and the certificate itself.
	 */
	private void installCryptCert(Container container) throws CertResponseInstallException {
		try
		{
			InputStream in = new ByteArrayInputStream(pfx);
			KeyStore ks = KeyStore.getInstance("PKCS12", BC);
			// If pfx is non-null but pfxPassword is null, toCharArray throws NullPointerException,
			// which the catch below wraps like any other failure.
			ks.load(in, pfxPassword.toCharArray());
			Enumeration<String> aliases = ks.aliases();
			if(!aliases.hasMoreElements())
			{
				CertResponseInstallException e = new CertResponseInstallException();
				e.setDetailMessage("加密证书和密钥不存在");
				throw e;
			}
			// Only the first alias is read, and the cast on the next line fails with a
			// ClassCastException, surfacing as CertResponseInstallException, if that entry is a
			// bare certificate instead of a key entry. The key entry is opened with the same
			// password already given to load.
			Entry entry = ks.getEntry(aliases.nextElement(), new KeyStore.PasswordProtection(pfxPassword.toCharArray()));
			PrivateKeyEntry keyEntry = (PrivateKeyEntry)entry;
			Certificate cert = keyEntry.getCertificate();
			PrivateKey priKey = keyEntry.getPrivateKey();
			// The public key comes from the entry's certificate, not from the store, so it always
			// matches the certificate being installed.
			PublicKey pubKey = keyEntry.getCertificate().getPublicKey();
			
			// The key pair is imported before the certificate is set, so if setCert then throws,
			// the imported key pair is already in the container.
			container.importKeyPair(priKey.getEncoded(), pubKey.getEncoded());
			container.setCert(false, Cert.Creator.create(context, cert.getEncoded()));
		}
		catch(Exception e)
		{
			throw new CertResponseInstallException(e);
		}
	}
	
	/**
	 * A failure in the signing step propagates before the PKCS#12 step runs, so the encryption
	 * part is never installed without the signing certificate.
	 */
	@Override
	public void install(Container container) throws CertResponseInstallException {
		installSignCert(container);
		if(pfx != null)
		{
			installCryptCert(container);
		}
	}
	
	/**
	 * Decodes an embedded PKCS#7 response and prints the subject of its first certificate, then
	 * loads an embedded PKCS#12 store and prints each alias.
	 */
	public static void main(String[] args) throws Exception {
		String certStr = "MIID8QYJKoZIhvcNAQcCoIID4jCCA94CAQExADALBgkqhkiG9w0BBwGgggPGMIIDwjCCAqqgAwIBAgIIS7gA1QAAImYwDQYJKoZIhvcNAQEFBQAwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0EwHhcNMTMxMTExMDc0NTQ4WhcNMTgxMTEwMDc0NTQ4WjBnMQswCQYDVQQGEwJDTjEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRIwEAYDVQQLDAnor7fpgInmi6kxFDASBgNVBCoMC3Rlc3Q0MjA5MDYzMQ4wDAYDVQQDDAV0ZXN0NDCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAz2CDbtmviUhO/t5h1PtWlAgUnTerzHMAmz0yIR5SxJduBIMYazoKGWzjXfhkCgudtGLzWpoZ8BGhYN/gFGR685AtUevtaVhkGXrUwHI6cuELHWSGzqr/QtYuBajZiEMzqx7OdzRI4HZxsBxfDbe5C4q29zJhyf6DinMRe83tIO0CAwEAAaOCATYwggEyMAwGA1UdEwQFMAMBAQAwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMAsGA1UdDwQEAwIAwDARBglghkgBhvhCAQEEBAMCAIAwHwYDVR0jBBgwFoAU7qyMBBMcmek8nilMlokboesp4fAwSwYDVR0fBEQwQjBAoD6gPIY6aHR0cDovL2NlcnQucHVibGlzaC5zZXJ2ZXI6ODg4MC9kb3dubG9hZC9IZWJjYVN1YkNBUlNBLmNybDBWBggrBgEFBQcBAQRKMEgwRgYIKwYBBQUHMAKGOmh0dHA6Ly9jZXJ0LnB1Ymxpc2guc2VydmVyOjg4ODAvZG93bmxvYWQvSGViY2FTdWJDQVJTQS5jZXIwHQYDVR0OBBYEFIws5X3gkD/dQX3bgdCH2zspIhwtMA0GCSqGSIb3DQEBBQUAA4IBAQANZoDxXMDfbvSfXRSFA/AL1Q45A4BpFsqWqO0tAnGqgtWCC3L4Q135Uq0JraWxbobf3RTqXeEpRTumhIbOKc3hcl/b7Bdc35xjfX/MKatAZ6NrHuYuPlOxigFnXmtw9h+El39dO0cS/nzE8qeX9OMmrzR4yBElwI6/RfXSBmcic7mFfj3xhHSEHMNRRcRObW0NnbxDltb8qeVXUqzo730g9f6M46qyjL3oDIS24jCI1OtaqEsKRdNdOBxOZ8iZIUwf/4kbLI54rbMugGhEXPRZy7dHbptewQNYSd786ihMvFw6wMwrnlorhaVACipYk7zlu+z3qqO8wzKw6hVctwZZMQA=";
		byte[] signCert = Base64.decode(certStr);
		CMSSignedData signedData = new CMSSignedData(signCert);
		Store certs = signedData.getCertificates();
		Collection<X509CertificateHolder> all = certs.getMatches(null);
		if(all.isEmpty())
		{
			CertResponseInstallException e = new CertResponseInstallException();
			e.setDetailMessage("签名证书不存在");
			throw e;
		}
		X509CertificateHolder holder = all.iterator().next();
		System.out.println("SignCert: " + holder.getSubject().toString());
		
		String pfxcontent="MIIHtwIBAzCCB7AGCSqGSIb3DQEHAaCCB6EEggedMIIHmTCCAx8GCSqGSIb3DQEHAaCCAxAEggMMMIIDCDCCAwQGCyqGSIb3DQEMCgECoIICsTCCAq0wJwYKKoZIhvcNAQwBAzAZBBQ3HclW7U599N6nIZ82bHCGTxvv1gIBFASCAoAoEKOomOsUOFj8pgpGhCQDPPgNGtBngcRrIiJy+ZT/kSPjRmI9CKRXKhlv7un0cYaa1fU03uPESl0eJ1SXJlVvmXRsxhai4PmHr7qNLIuRVgJ1gGaH+jHcuGktipO7zcH5w6PnAqSTK0ngtKEslyeiWu2Hdyb8r79XN33qdhwqTvkDuW2pAuj29atG1UpF/IEyJ1RM4lI+vJk7xZ8pd1w6xlGNXeOgBGFfuu93w7IcgWOMYOPAqbersB5iKq7xdqcqG748e7Wm/2/lA3RotP/shRGydsKI1e/mZwwnrJ6LbUaYKJ1WIOGcy7Eni2sUu3gw0YKNRQqC+vs9J/eZgHEKPjwf+zn0AavITn8vfOfoUkH3NBZCeHMbPlQLFmP3nqAKGakd0T5q1ivn2GXd6d4vugcYYYEiuj7wFLu2ftx1WiGtCPQE+ST9//di0vzqfNteyMALUzObI/QF4gTMDP7DvmdupMzMQx5uMNjfdb59DOTU9VkcbAbV+SDq490zGIU3To8SbBl02AGT7HQIBCRlBaSMmf41OyrH3Cr8TRmJs4d85v/pbjpJ/TOUR2qvWjrqX442CffrEvxkZxQ7Cm4/OS4SWMHPVTViOJza1IgzlhlFBjkq11r7HNYkzvpnR+fS1MBbvrwvlcEibKZEu8AQJNixFrHcjv4zQaFzO2eKNstjAuFuRdxMmFhxX0EHUxBWRCo44GW0UWlXRt/DS/8IZ4m0rb5lVoVB+FUgqDMUE9KssX7IwFQLooUFTS9fKxDCXrOZdRk8JzAehXBzWTSW3ZG+5r5smauNbNUX5rtv6vTEQNSVdc4xlEgQLvznT0wDX+jafxP1YmUx1TWCQUbeMUAwGQYJKoZIhvcNAQkUMQweCgB0AGUAcwB0ADQwIwYJKoZIhvcNAQkVMRYEFICnJ10KfAqWWwH8bxw/46Lqzvl4MIIEcgYJKoZIhvcNAQcGoIIEYzCCBF8CAQAwggRYBgkqhkiG9w0BBwEwJwYKKoZIhvcNAQwBBjAZBBTXIkHQ4KHGbIry32Hv1Ix1CNILhQIBFICCBCDVKW9qhvriCg4qe5+OUYb1NuIGdQLuGTVuolMFjRkbDFIhCe0sdGkjW+OCthBaL3BTdgi1dY9luGWGj2t3/Xu/VsPxqFZmjLijGFKuyaVNTxXFDd505ifB56gVVvCHnPLRhfq1Gb3SioR1T721AT+SZ8/VUN4WBm056QycM8THdVem4xdfMHkuEQjcZVTJJgG5nEWCdoSs2Xhlh60tF7kFd4Y2ccFgNXCJEUeRBLK5hMO20tOyO3NYQgdL4iEgcRvsc6a3oKqDyhzZi1HYA5RsTJ7GpPg3vHjgH1vRY8gyfzUdPSnC3HSsgoozG4JEnZErQ+88XzRNKlq7B3wq9kl8a+uOvOxq0KHL1xrC3lnpCu3cKU3Wkw/PPxOu6YjlI6K59Zp2fehDa5RinuigSu24uKbdEcR2z/Wv1U9TYmy91RDR7zlfWTHLaNdwGvF30eUPdZGkLCO8HPe7CjfUel6VtRRT+ZF3AOEEDbjAhQPi9PLssqSfeJ3lS8FQeIrHgA+9+UbuFvkWJe9sqX0/3cdpSr5s8PCdSjDKXTter2gtjlWXkmaQmGmMrQ6AuePzY6b+SzCrWKWVLR4lQofG4ruNLGzCWtgvPNMBMRacKePIL0n0InMSCQBonT5QT6v2jOy8H7ZxG7tkld2TIsAK9WmYEszrFVa0QPO7Hvj5lmUdQIK3yYjTSllxMO5HyBNuG1ntC8ADT4MLUNLQ3ojoBTFuNJe76WDUSppYmYhIcLZA2xq+H6bmSwcK6Lq7Ds1C8S8j4/pD6SfvI9ueorZqGjK9YzARJvRQf/UJphnynujKvFSzYKpuvx5s3lGe3NRR9Exfj0kh4Gda2GUd8hxSE5N2WCF63wxT93xy5XKT6GvGOei/kUhPa7og2DGmz5H7m6skAZePJuh01XTAQ+m+Y/SIFa9XIRdPSdFIZpQukL86veIVqH/JjHAEFWe7UiFopO+hV/6/dz9c+w1C3rjzIN5LnwLue5iuSzGa4VaUKYeIfBIBwVRjU6WfxKyESCdjVoA2zEpmYrrG3208VWopjH85/C/XcH0mOH0LXeKT27nxjewopJ8vwMrMV4649Q4FZ4qzx9rUwaOF1LnbmJhNTtSMVpD2XaILE+bvvCvyTgG5CSDrMb7iRwORq33UFOYJ9EM7oxiRD82AGRX44XelnzNfuHZDaeAemOmuJv8ESU89l6LkXaCCfP4NWccxUkZPJ4eoUg827MGSM9ImxwChDaHV/gONT7WUkkOiNa84vmFgPWgXzBzrI2UX7AbbjdaA4hjuPIcCUym9JrlRQSPUUtJO/xROer9l/SZGuFjyo29fBfK4NFCLvpoGrdoOICmIUsAVa3wYX5KxnTB3k4p6s3VBoeKItOdPjOr7wTmeajiZIFjFzQDNkP8cNHmUohR6tsE=";
		byte[] pfxcontent1 = Base64.decode(pfxcontent);
		// No provider name is passed here, so the platform picks the PKCS12 implementation, unlike
		// installCryptCert, which asks for BC explicitly.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(pfxcontent1), "123456".toCharArray());
		Enumeration<String > aliases = ks.aliases();
		// Prints every alias, whereas installCryptCert reads only the first.
		while(aliases.hasMoreElements()) {
			String a = aliases.nextElement();
			System.out.println(a);
			ks.getCertificate(a);
		}
	}
}
