/*
 * Installs a certificate response into a Container: the signing certificate comes from a PKCS#7
 * (CMS signed-data) blob and, when present, the encryption certificate and its key pair come from
 * a PKCS#12 (PFX) store opened with a password. The constructors only store or Base64-decode their
 * inputs, and all parsing happens in install. install handles the PKCS#7 part first and the PFX
 * part only when pfx is non-null. Every failure inside the two install steps is wrapped in
 * CertResponseInstallException, and a static block registers the BouncyCastle provider that the
 * parsing code requests by name.
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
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
import org2.bouncycastle.util.encoders.Base64;

/**
 * 签名证书为PKCS7格式，加密证书和密钥为PFX格式
 * 
 */
public class PKCS7AndPFXCertResponse implements CertResponse {
    /**
     * Provider name passed to CertificateFactory and KeyStore so that parsing uses BouncyCastle;
     * it resolves at call time only because the static block below has registered that provider.
     */
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    private Context context;
    /**
     * DER bytes of the CMS signed-data; only the certificates embedded in it are read, and its
     * signature is not checked here.
     */
    private byte[] pkcs7;
    /**
     * PKCS#12 bytes; null means the response carries no encryption certificate, and install then
     * skips installCryptCert entirely.
     */
    private byte[] pfx;
    /**
     * Used both to open the store and to unlock the private-key entry, so the store and the entry
     * must share this one password.
     */
    private String pfxPassword;

    static {
        // Runs once when the class is initialised, before any instance exists, so the BC name is
        // resolvable whenever the install methods run.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * PKCS#7-only response: pfx stays null, so install sets just the signing certificate.
     */
    public PKCS7AndPFXCertResponse(Context context, byte[] pkcs7) {
        this(context, pkcs7, null, null);
    }
    
    /**
     * Delegates to the four-argument String constructor with a null Base64pfx, which leaves pfx
     * null.
     */
    public PKCS7AndPFXCertResponse(Context context, String pkcs7) {
        this(context, pkcs7, null, null);
    }
    
    public PKCS7AndPFXCertResponse(Context context, byte[] pkcs7, byte[] pfx, String pfxPassword) {
        this.context = context;
        this.pkcs7 = pkcs7;
        this.pfx = pfx;
        this.pfxPassword = pfxPassword;
    }
    
    /**
     * The PKCS#7 text is always decoded, but the PFX text only when it is non-null, so a null
     * Base64pfx gives the same state as the byte-array form with a null pfx.
     */
    public PKCS7AndPFXCertResponse(Context context, String Base64pkcs7, String Base64pfx, String pfxPassword) {
        this.context = context;
        this.pkcs7 = Base64.decode(Base64pkcs7);
        if (Base64pfx != null) this.pfx = Base64.decode(Base64pfx);
        this.pfxPassword = pfxPassword;
    }
    
    
    /**
     * Parses pkcs7 as CMS signed-data and stores its first embedded certificate as the signing
     * certificate, which is what the true flag to setCert selects.
     */
    private void installSignCert(Container container) throws CertResponseInstallException {
        try {
            CMSSignedData sd = new CMSSignedData(this.pkcs7);
            // getMatches(null) returns every certificate in the store; when the blob holds
            // several, only the first one the iterator yields is installed.
            Collection<X509CertificateHolder> certHolders = sd.getCertificates().getMatches(null);
            // With no certificates the exception is raised here instead of failing on
            // iterator().next(); it is still caught below and wrapped, so callers see it as the
            // cause.
            if (certHolders.isEmpty()) {
                CertResponseInstallException ex = new CertResponseInstallException();
                ex.setDetailMessage("签名证书不存在");
                throw ex;
            }
            X509CertificateHolder certHolder = certHolders.iterator().next();
            // The holder is re-encoded and parsed through the BC X.509 factory to get a
            // java.security X509Certificate, whose encoded bytes are what Cert.Creator receives.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", BC);
            InputStream bais = new ByteArrayInputStream(certHolder.toASN1Structure().getEncoded());
            final X509Certificate x509cert = (X509Certificate) certificateFactory.generateCertificate(bais);
            bais.close();
            container.setCert(true, Cert.Creator.create(context, x509cert.getEncoded()));
            
        } catch (Exception ex) {
            throw new CertResponseInstallException(ex);
        }
    }
    
    /**
     * Opens the PFX with pfxPassword, takes the first alias, imports that entry's private and
     * public keys, and then stores its certificate as the encryption certificate (setCert with
     * false).
     */
    private void installCryptCert(Container container) throws CertResponseInstallException {
        try {
            ByteArrayInputStream p12Stream = new ByteArrayInputStream(this.pfx);
            KeyStore p12store = KeyStore.getInstance("PKCS12", BC);

            p12store.load(p12Stream, pfxPassword.toCharArray());
            // Only the first alias is used; any further entries in the store are ignored.
            Enumeration<String> aliasenum = p12store.aliases();
            if (!aliasenum.hasMoreElements()) {
                CertResponseInstallException ex = new CertResponseInstallException();
                ex.setDetailMessage("加密证书和密钥不存在");
                throw ex;
            }
            
            String keyAlias = aliasenum.nextElement();
            KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(pfxPassword.toCharArray());
            // The entry is fetched with the PFX password. If the first alias holds only
            // a certificate, the cast fails and the ClassCastException is wrapped below.
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) p12store.getEntry(keyAlias, protParam);
            Certificate certificate = pkEntry.getCertificate();
            PrivateKey pk = pkEntry.getPrivateKey();
            // The public key is taken from the entry's own certificate, so the imported pair
            // belongs to the certificate that is installed next.
            PublicKey pubKey = pkEntry.getCertificate().getPublicKey();
            // Keys are imported before the certificate is set; if importKeyPair throws, no
            // encryption certificate is stored.
            container.importKeyPair(pk.getEncoded(), pubKey.getEncoded());
            container.setCert(false, Cert.Creator.create(context, certificate.getEncoded()));
        } catch (Exception ex) {
            throw new CertResponseInstallException(ex);
        }
    }

    
    /**
     * If the signing certificate fails, its exception propagates and the PFX part is never
     * attempted.
     */
    @Override
    public void install(Container container) throws CertResponseInstallException {
        installSignCert(container);
        if (pfx != null) installCryptCert(container);
    }
    
    
    /**
     * Standalone check: parses an embedded PKCS#7 sample and prints the subject of its first
     * certificate, then loads an embedded PFX sample with a literal password and prints its
     * aliases. No Container is involved.
     */
    public static void main(String[] args) throws Exception {
        CMSSignedData sd = new CMSSignedData(Base64.decode("MIID8QYJKoZIhvcNAQcCoIID4jCCA94CAQExADALBgkqhkiG9w0BBwGgggPGMIIDwjCCAqqgAwIBAgIIS7gA1QAAImYwDQYJKoZIhvcNAQEFBQAwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0EwHhcNMTMxMTExMDc0NTQ4WhcNMTgxMTEwMDc0NTQ4WjBnMQswCQYDVQQGEwJDTjEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRIwEAYDVQQLDAnor7fpgInmi6kxFDASBgNVBCoMC3Rlc3Q0MjA5MDYzMQ4wDAYDVQQDDAV0ZXN0NDCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAz2CDbtmviUhO/t5h1PtWlAgUnTerzHMAmz0yIR5SxJduBIMYazoKGWzjXfhkCgudtGLzWpoZ8BGhYN/gFGR685AtUevtaVhkGXrUwHI6cuELHWSGzqr/QtYuBajZiEMzqx7OdzRI4HZxsBxfDbe5C4q29zJhyf6DinMRe83tIO0CAwEAAaOCATYwggEyMAwGA1UdEwQFMAMBAQAwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMAsGA1UdDwQEAwIAwDARBglghkgBhvhCAQEEBAMCAIAwHwYDVR0jBBgwFoAU7qyMBBMcmek8nilMlokboesp4fAwSwYDVR0fBEQwQjBAoD6gPIY6aHR0cDovL2NlcnQucHVibGlzaC5zZXJ2ZXI6ODg4MC9kb3dubG9hZC9IZWJjYVN1YkNBUlNBLmNybDBWBggrBgEFBQcBAQRKMEgwRgYIKwYBBQUHMAKGOmh0dHA6Ly9jZXJ0LnB1Ymxpc2guc2VydmVyOjg4ODAvZG93bmxvYWQvSGViY2FTdWJDQVJTQS5jZXIwHQYDVR0OBBYEFIws5X3gkD/dQX3bgdCH2zspIhwtMA0GCSqGSIb3DQEBBQUAA4IBAQANZoDxXMDfbvSfXRSFA/AL1Q45A4BpFsqWqO0tAnGqgtWCC3L4Q135Uq0JraWxbobf3RTqXeEpRTumhIbOKc3hcl/b7Bdc35xjfX/MKatAZ6NrHuYuPlOxigFnXmtw9h+El39dO0cS/nzE8qeX9OMmrzR4yBElwI6/RfXSBmcic7mFfj3xhHSEHMNRRcRObW0NnbxDltb8qeVXUqzo730g9f6M46qyjL3oDIS24jCI1OtaqEsKRdNdOBxOZ8iZIUwf/4kbLI54rbMugGhEXPRZy7dHbptewQNYSd786ihMvFw6wMwrnlorhaVACipYk7zlu+z3qqO8wzKw6hVctwZZMQA="));
        Collection<X509CertificateHolder> certHolders = sd.getCertificates().getMatches(null);
        if (certHolders.isEmpty()) {
            CertResponseInstallException ex = new CertResponseInstallException();
            ex.setDetailMessage("签名证书不存在");
            throw ex;
        }
        X509CertificateHolder certHolder = certHolders.iterator().next();
        System.out.println("SignCert: " + certHolder.getSubject().toString());
        
        byte[] pfx = Base64.decode("MIIHtwIBAzCCB7AGCSqGSIb3DQEHAaCCB6EEggedMIIHmTCCAx8GCSqGSIb3DQEHAaCCAxAEggMMMIIDCDCCAwQGCyqGSIb3DQEMCgECoIICsTCCAq0wJwYKKoZIhvcNAQwBAzAZBBQ3HclW7U599N6nIZ82bHCGTxvv1gIBFASCAoAoEKOomOsUOFj8pgpGhCQDPPgNGtBngcRrIiJy+ZT/kSPjRmI9CKRXKhlv7un0cYaa1fU03uPESl0eJ1SXJlVvmXRsxhai4PmHr7qNLIuRVgJ1gGaH+jHcuGktipO7zcH5w6PnAqSTK0ngtKEslyeiWu2Hdyb8r79XN33qdhwqTvkDuW2pAuj29atG1UpF/IEyJ1RM4lI+vJk7xZ8pd1w6xlGNXeOgBGFfuu93w7IcgWOMYOPAqbersB5iKq7xdqcqG748e7Wm/2/lA3RotP/shRGydsKI1e/mZwwnrJ6LbUaYKJ1WIOGcy7Eni2sUu3gw0YKNRQqC+vs9J/eZgHEKPjwf+zn0AavITn8vfOfoUkH3NBZCeHMbPlQLFmP3nqAKGakd0T5q1ivn2GXd6d4vugcYYYEiuj7wFLu2ftx1WiGtCPQE+ST9//di0vzqfNteyMALUzObI/QF4gTMDP7DvmdupMzMQx5uMNjfdb59DOTU9VkcbAbV+SDq490zGIU3To8SbBl02AGT7HQIBCRlBaSMmf41OyrH3Cr8TRmJs4d85v/pbjpJ/TOUR2qvWjrqX442CffrEvxkZxQ7Cm4/OS4SWMHPVTViOJza1IgzlhlFBjkq11r7HNYkzvpnR+fS1MBbvrwvlcEibKZEu8AQJNixFrHcjv4zQaFzO2eKNstjAuFuRdxMmFhxX0EHUxBWRCo44GW0UWlXRt/DS/8IZ4m0rb5lVoVB+FUgqDMUE9KssX7IwFQLooUFTS9fKxDCXrOZdRk8JzAehXBzWTSW3ZG+5r5smauNbNUX5rtv6vTEQNSVdc4xlEgQLvznT0wDX+jafxP1YmUx1TWCQUbeMUAwGQYJKoZIhvcNAQkUMQweCgB0AGUAcwB0ADQwIwYJKoZIhvcNAQkVMRYEFICnJ10KfAqWWwH8bxw/46Lqzvl4MIIEcgYJKoZIhvcNAQcGoIIEYzCCBF8CAQAwggRYBgkqhkiG9w0BBwEwJwYKKoZIhvcNAQwBBjAZBBTXIkHQ4KHGbIry32Hv1Ix1CNILhQIBFICCBCDVKW9qhvriCg4qe5+OUYb1NuIGdQLuGTVuolMFjRkbDFIhCe0sdGkjW+OCthBaL3BTdgi1dY9luGWGj2t3/Xu/VsPxqFZmjLijGFKuyaVNTxXFDd505ifB56gVVvCHnPLRhfq1Gb3SioR1T721AT+SZ8/VUN4WBm056QycM8THdVem4xdfMHkuEQjcZVTJJgG5nEWCdoSs2Xhlh60tF7kFd4Y2ccFgNXCJEUeRBLK5hMO20tOyO3NYQgdL4iEgcRvsc6a3oKqDyhzZi1HYA5RsTJ7GpPg3vHjgH1vRY8gyfzUdPSnC3HSsgoozG4JEnZErQ+88XzRNKlq7B3wq9kl8a+uOvOxq0KHL1xrC3lnpCu3cKU3Wkw/PPxOu6YjlI6K59Zp2fehDa5RinuigSu24uKbdEcR2z/Wv1U9TYmy91RDR7zlfWTHLaNdwGvF30eUPdZGkLCO8HPe7CjfUel6VtRRT+ZF3AOEEDbjAhQPi9PLssqSfeJ3lS8FQeIrHgA+9+UbuFvkWJe9sqX0/3cdpSr5s8PCdSjDKXTter2gtjlWXkmaQmGmMrQ6AuePzY6b+SzCrWKWVLR4lQofG4ruNLGzCWtgvPNMBMRacKePIL0n0InMSCQBonT5QT6v2jOy8H7ZxG7tkld2TIsAK9WmYEszrFVa0QPO7Hvj5lmUdQIK3yYjTSllxMO5HyBNuG1ntC8ADT4MLUNLQ3ojoBTFuNJe76WDUSppYmYhIcLZA2xq+H6bmSwcK6Lq7Ds1C8S8j4/pD6SfvI9ueorZqGjK9YzARJvRQf/UJphnynujKvFSzYKpuvx5s3lGe3NRR9Exfj0kh4Gda2GUd8hxSE5N2WCF63wxT93xy5XKT6GvGOei/kUhPa7og2DGmz5H7m6skAZePJuh01XTAQ+m+Y/SIFa9XIRdPSdFIZpQukL86veIVqH/JjHAEFWe7UiFopO+hV/6/dz9c+w1C3rjzIN5LnwLue5iuSzGa4VaUKYeIfBIBwVRjU6WfxKyESCdjVoA2zEpmYrrG3208VWopjH85/C/XcH0mOH0LXeKT27nxjewopJ8vwMrMV4649Q4FZ4qzx9rUwaOF1LnbmJhNTtSMVpD2XaILE+bvvCvyTgG5CSDrMb7iRwORq33UFOYJ9EM7oxiRD82AGRX44XelnzNfuHZDaeAemOmuJv8ESU89l6LkXaCCfP4NWccxUkZPJ4eoUg827MGSM9ImxwChDaHV/gONT7WUkkOiNa84vmFgPWgXzBzrI2UX7AbbjdaA4hjuPIcCUym9JrlRQSPUUtJO/xROer9l/SZGuFjyo29fBfK4NFCLvpoGrdoOICmIUsAVa3wYX5KxnTB3k4p6s3VBoeKItOdPjOr7wTmeajiZIFjFzQDNkP8cNHmUohR6tsE=");
        KeyStore p12store = KeyStore.getInstance("PKCS12");
        ByteArrayInputStream p12Stream = new ByteArrayInputStream(pfx);
        p12store.load(p12Stream, "123456".toCharArray());
        Enumeration<String> aliasenum = p12store.aliases();
        // Unlike installCryptCert, this loop walks every alias, not just the first.
        while (aliasenum.hasMoreElements()) {
            String keyAlias = aliasenum.nextElement();
            System.out.println(keyAlias);
            Certificate certificate = p12store.getCertificate(keyAlias);
        }
    }
}
