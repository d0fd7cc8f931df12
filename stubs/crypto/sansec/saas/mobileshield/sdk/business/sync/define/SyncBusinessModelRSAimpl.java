// Stand-in for the Sansec SaaS mobile shield SDK RSA key operations (sansec...business.sync.define.SyncBusinessModelRSAimpl):
// SyncBusinessModel with RSA user keys.
package sansec.saas.mobileshield.sdk.business.sync.define;

import android.content.Context;

public class SyncBusinessModelRSAimpl extends SyncBusinessModel {
    public SyncBusinessModelRSAimpl(Context context, String appId, String appSecret) {
        super(appId, appSecret, false);
    }
}
