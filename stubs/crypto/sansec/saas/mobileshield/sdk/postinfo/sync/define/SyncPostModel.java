// Stand-in for the Sansec SaaS mobile shield SDK account/certificate service (sansec...postinfo.sync.define.SyncPostModel).
package sansec.saas.mobileshield.sdk.postinfo.sync.define;

import sansec.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import sansec.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import sansec.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;

public interface SyncPostModel {
    void canRegisterUser(String user) throws SyncMobileShieldException;

    void register(String user, String password, String org, String phone, String email) throws SyncMobileShieldException;

    void recordCert(String user, int bits, String alg, int type, String encCert, String signCert, String encPrivate)
            throws SyncMobileShieldException;

    CertInfoDataBean getCert(String user, int bits, String alg) throws SyncMobileShieldException;

    CertBaseDataBean getCertInfo(String user, int bits, String alg) throws SyncMobileShieldException;

    void deleteKey(String user, int bits, String alg) throws SyncMobileShieldException;
}
