// Stand-in for the Sansec SaaS mobile shield SDK SM2 key operations (sansec...business.sync.define.SyncBusinessModelSM2impl):
// SyncBusinessModel with SM2 user keys.
package sansec.saas.mobileshield.sdk.business.sync.define;

import android.content.Context;

public class SyncBusinessModelSM2impl extends SyncBusinessModel {
    public SyncBusinessModelSM2impl(Context context, String appId, String appSecret) {
        super(appId, appSecret, true);
    }
}
