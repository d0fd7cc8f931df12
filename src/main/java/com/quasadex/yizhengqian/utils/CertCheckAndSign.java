/*
 * Signs text with the device certificate that matches the certG saved in preferences and reports
 * through an ISignSourceListener. CheckCertExits calls onSignPre first, then findCert, logs the
 * certificate's device in with PIN and signs the UTF-8 bytes; any exception is caught and reported
 * through onSignFailed rather than thrown.
 */
package com.quasadex.yizhengqian.utils;

import android.app.Activity;
import android.util.Log;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.quasadex.yizhengqian.interf.ISignSourceListener;

/**
 * 查找本应用申请的证书（证书 GIVENNAME 与保存的 certG 相同）并对数据签名
 */
public class CertCheckAndSign {

    /** 申请证书时设备的 PIN */
    private static final String PIN = "123456";

    private final Activity activity;

    public CertCheckAndSign(Activity activity) {
        this.activity = activity;
    }

    public void CheckCertExits(String source, ISignSourceListener listener) {
        listener.onSignPre();
        try {
            // With no saved certG the default "" makes findCert return null, so the listener gets
            // a NoCertExistException.
            Cert cert = findCert(PreferenceUtils.getString("certG", ""));
            if (cert == null) {
                listener.onSignFailed("", new NoCertExistException());
                return;
            }
            cert.getContainer().getDevice().login(PIN);
            String sign = cert.createSigner().signB64(source.getBytes("UTF-8"));
            listener.onSignSuccess(sign);
        } catch (CryptoException e) {
            Log.e("wkException", e.toString());
            // A null detail message is passed on as "", so onSignFailed gets non-null text from
            // this method.
            listener.onSignFailed(e.getDetailMessage() == null ? "" : e.getDetailMessage(), e);
        } catch (Exception e) {
            Log.e("wkException", e.toString());
            listener.onSignFailed("", e);
        }
    }

    private Cert findCert(String certG) throws Exception {
        if (certG.length() == 0) {
            return null;
        }
        ProviderManager providerManager = CertUtil.getProviderManager(activity);
        providerManager.listDevice();
        for (Cert cert : providerManager.listCert()) {
            // Takes the first certificate in listCert order for which isSignCert is true and whose
            // first GIVENNAME entry equals certG.
            if (cert.isSignCert() && certG.equals(cert.getSubjectItem(DN.ID_GIVEN_NAME, 0))) {
                return cert;
            }
        }
        return null;
    }
}
