// Stand-in for the ZF SIM key SDK command channel (com.zf.simkeycmdapi.SimKeyCmd); the code only declares a field
// of this type, the SIM key itself is served by com.zf.smart.SmartCTCAPI.
package com.zf.simkeycmdapi;

public class SimKeyCmd {
}
