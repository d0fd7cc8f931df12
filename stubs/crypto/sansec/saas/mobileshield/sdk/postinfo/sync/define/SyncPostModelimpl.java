// Stand-in for the Sansec SaaS mobile shield cloud service client (sansec...postinfo.sync.define.SyncPostModelimpl):
// the service is kept in memory for the life of the process: accounts per company (appId), each with password,
// key pair, PIN with retry count and recorded certificates. Error codes are the service's code strings.
package sansec.saas.mobileshield.sdk.postinfo.sync.define;

import android.content.Context;

import com.zf.softtoken.SoftToken;

import java.util.LinkedHashMap;
import java.util.Map;

import sansec.saas.mobileshield.sdk.business.sync.util.SyncMobileShieldException;
import sansec.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import sansec.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;

public class SyncPostModelimpl implements SyncPostModel {
    public static final String NO_USER = "0x00000070";
    public static final String NO_CERT = "0X05000000";
    public static final String REGISTERED = "0X08000000";
    public static final String BAD_SECRET = "0x00000092";

    /** Accounts of the service, by appId and user name. */
    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<String, Account>();

    /** A service account; key and pin are set once the user's key is generated on this device. */
    public static class Account {
        public final String appId, name;
        public String password;
        public SoftToken.Key key;
        public SoftToken.Pin pin;
        public CertInfoDataBean.Info certs;

        Account(String appId, String name) {
            this.appId = appId;
            this.name = name;
        }
    }

    private final String appId;
    private final String appSecret;

    public SyncPostModelimpl(Context context, String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** The registered account, or SyncMobileShieldException(NO_USER); a blank company or secret is refused. */
    public static synchronized Account account(String appId, String appSecret, String user) throws SyncMobileShieldException {
        if (appId == null || appId.isEmpty() || appSecret == null || appSecret.isEmpty()) {
            throw new SyncMobileShieldException(BAD_SECRET);
        }
        Account a = ACCOUNTS.get(appId + "/" + user);
        if (a == null) {
            throw new SyncMobileShieldException(NO_USER);
        }
        return a;
    }

    /** Names of the company's users whose key is on this device. */
    public static synchronized java.util.List<String> localUsers(String appId) {
        java.util.List<String> l = new java.util.ArrayList<String>();
        for (Account a : ACCOUNTS.values()) {
            if (a.appId.equals(appId) && a.key != null) {
                l.add(a.name);
            }
        }
        return l;
    }

    public synchronized void canRegisterUser(String user) throws SyncMobileShieldException {
        try {
            account(appId, appSecret, user);
        } catch (SyncMobileShieldException e) {
            if (NO_USER.equals(e.getErrorCode())) {
                return;
            }
            throw e;
        }
        throw new SyncMobileShieldException(REGISTERED);
    }

    public synchronized void register(String user, String password, String org, String phone, String email)
            throws SyncMobileShieldException {
        canRegisterUser(user);
        Account a = new Account(appId, user);
        a.password = password;
        ACCOUNTS.put(appId + "/" + user, a);
    }

    /** The user's certificates as the callers hand them over: encryption certificate first, then the sign certificate. */
    public synchronized void recordCert(String user, int bits, String alg, int type, String encCert, String signCert,
                                        String encPrivate) throws SyncMobileShieldException {
        Account a = account(appId, appSecret, user);
        a.certs = new CertInfoDataBean.Info();
        a.certs.signCert = signCert;
        a.certs.encCert = encCert;
        a.certs.encPrivate = encPrivate;
    }

    public synchronized CertInfoDataBean getCert(String user, int bits, String alg) throws SyncMobileShieldException {
        Account a = account(appId, appSecret, user);
        if (a.certs == null) {
            throw new SyncMobileShieldException(NO_CERT);
        }
        CertInfoDataBean b = new CertInfoDataBean();
        b.info = a.certs;
        return b;
    }

    public synchronized CertBaseDataBean getCertInfo(String user, int bits, String alg) throws SyncMobileShieldException {
        CertBaseDataBean b = new CertBaseDataBean();
        b.signCert = getCert(user, bits, alg).info.signCert;
        return b;
    }

    public synchronized void deleteKey(String user, int bits, String alg) throws SyncMobileShieldException {
        Account a = account(appId, appSecret, user);
        if (a.key == null) {
            throw new SyncMobileShieldException(NO_USER);
        }
        a.key = null;
        a.pin = null;
    }
}
