// Stand-in for the ZF SIM key 3.0 SDK command channel (com.zf.nzcmdapi.SimKeyCmd30): it only takes the application
// context; the SIM key itself is served by com.zf.nzsmart.SmartCTCAPI.
package com.zf.nzcmdapi;

import android.app.Application;

public class SimKeyCmd30 {
    private Application context;

    public void initContext(Application context) {
        this.context = context;
    }
}
