/*
 * Installs an SM2 certificate response given as Base64 text. The signing certificate is stored
 * first. When an encryption certificate is supplied, a Base64 key blob is decoded and its key pair
 * is imported before the encryption certificate is stored. The blob's length selects its layout,
 * and any failure in either step is wrapped in CertResponseInstallException.
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.enroll.alipay.Base64;
import com.tellafen.crypto.exception.ImportKeyPairException;

import java.security.Security;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM2CertResponse implements CertResponse {
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    
    private Context context;
    private String b64SignCert;
    private String b64EncryptedCert;
    private String b64Keys;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The encryption certificate comes before the signing certificate in this argument list, so
     * callers must not swap them.
     */
    public SM2CertResponse(Context context, String b64EncryptedCert, String b64SignCert, String b64Keys) {
        this.context = context;
        this.b64SignCert = b64SignCert;
        this.b64EncryptedCert = b64EncryptedCert;
        this.b64Keys = b64Keys;
    }

    
    private void installSignCert(Container container) throws CertResponseInstallException {
        try {
            container.setCert(true, Cert.Creator.create(context, this.b64SignCert));
        } catch (Exception ex) {
            throw new CertResponseInstallException(ex);
        }
    }
    
    /**
     * Null or empty b64Keys returns early, and the encryption certificate is then not stored
     * either.
     */
    private void installCryptCert(Container container) throws CertResponseInstallException {
        try {
            if (b64Keys == null || b64Keys.isEmpty()) {
                return;
            }
            
            byte[] keys = Base64.decode(b64Keys);
            byte[] signPublicKey = new byte[132];
            byte[] signPrivateKey = new byte[68];
            // For 200 bytes, bytes 0-131 become the public key and bytes 132-199 the private key,
            // imported as given.
            if (keys.length == 200) {
                System.arraycopy(keys, 0, signPublicKey, 0, signPublicKey.length);
                System.arraycopy(keys, 132, signPrivateKey, 0, signPrivateKey.length);
                container.importKeyPair(signPrivateKey, signPublicKey);
            } else if (keys.length == 388) {
                byte[] type = new byte[4];
                byte[] files = new byte[64];
                byte[] publicKey = new byte[132];
                byte[] privateKey = new byte[180];
                
                System.arraycopy(keys, 4, type, 0, type.length);
                System.arraycopy(keys, 12, files, 0, files.length);
                System.arraycopy(keys, 76, publicKey, 0, publicKey.length);
                System.arraycopy(keys, 208, privateKey, 0, privateKey.length);
                
                // Type 1,4,0,0 imports the wrapped pair with SMS4/ECB/NoPadding and files. Type
                // 1,1,0,0 returns without importing anything or setting the certificate. Any other
                // type throws.
                if (type[0] == 1 && type[1] == 4 && type[2] == 0 && type[3] == 0) {
                    container.importWappedKeyPair("SMS4/ECB/NoPadding", privateKey, files, publicKey);
                } else if (type[0] == 1 && type[1] == 1 && type[2] == 0 && type[3] == 0) {
                    return;
                } else {
                    throw new ImportKeyPairException();
                }
            } else {
                // Any other length, for example 199 or 400 bytes, is rejected; like every throw in
                // this try, it is wrapped again by the catch below.
                CertResponseInstallException ex = new CertResponseInstallException();
                ex.setDetailMessage("密钥长度错误");
                throw ex;
            }

            // Reached only after a 200-byte import or a 1,4,0,0 wrapped import has succeeded.
            container.setCert(false, Cert.Creator.create(context, this.b64EncryptedCert));

        } catch (Exception ex) {
            throw new CertResponseInstallException(ex);
        }
    }
    
    @Override
    public void install(Container container) throws CertResponseInstallException {
        this.installSignCert(container);
        // Key material is considered only when an encryption certificate is present; b64Keys
        // supplied on its own is ignored.
        if (b64EncryptedCert != null && b64EncryptedCert.isEmpty() == false) {
            this.installCryptCert(container);
        }
    }
}
