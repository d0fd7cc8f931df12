/*
 * Installs a response that carries ready-made signing and encryption certificates, given as Base64
 * text or raw bytes, into a Container without importing any keys. The encryption certificate is
 * optional, but a missing signing certificate makes install fail. A LoginException from the
 * container passes through unwrapped, and every other failure is wrapped in
 * CertResponseInstallException.
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.exception.LoginException;

import java.security.Security;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.util.encoders.Base64;

public class SignCertAndEncryptCertResponse implements CertResponse {
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    private Context context;
    private byte[] signCert;
    private byte[] encryptCert;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    
    /**
     * Null or empty Base64 strings leave the matching field null, which install treats the same as
     * an empty array.
     */
    public SignCertAndEncryptCertResponse(Context context, String Base64SignCert, String Base64EncryptCert) {
        if (Base64EncryptCert != null && Base64EncryptCert.isEmpty() == false) {
            this.encryptCert = Base64.decode(Base64EncryptCert);
        }
        if (Base64SignCert != null && Base64SignCert.isEmpty() == false) {
            this.signCert = Base64.decode(Base64SignCert);
        }
        this.context = context;
    }
    
    public SignCertAndEncryptCertResponse(Context context, byte[] signCert, byte[] encryptCert) {
        this.signCert = signCert;
        this.encryptCert = encryptCert;
        this.context = context;
    }
    
    @Override
    public void install(Container container) throws LoginException, CertResponseInstallException {
        try {
            // The encryption certificate is stored before the signing certificate is checked, so a
            // response without a signing certificate still leaves the encryption certificate
            // installed.
            if (encryptCert != null && encryptCert.length != 0) container.setCert(false, Cert.Creator.create(context, encryptCert));
            if (signCert == null || signCert.length == 0) throw new CertResponseInstallException(new Exception("签名证书为空，延期失败"));
            container.setCert(true, Cert.Creator.create(context, signCert));
        } catch (LoginException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new CertResponseInstallException(ex);
        }
    }
}
