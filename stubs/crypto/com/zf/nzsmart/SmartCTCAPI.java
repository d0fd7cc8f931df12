// Stand-in for the ZF SIM key 3.0 (nz) SDK SKF interface (com.zf.nzsmart.SmartCTCAPI): the SKF calls and blob classes, served by the
// shared in-memory SIM key code of com.zf.softtoken.Skf (device "zf.nzsmart").
package com.zf.nzsmart;

import com.zf.softtoken.Skf;

public class SmartCTCAPI extends Skf {
    public SmartCTCAPI() {
        super("zf.nzsmart");
    }

    public static class DEVICEINFO extends Skf.DEVICEINFO {
    }

    public static class BLOCKCIPHERPARAM extends Skf.BLOCKCIPHERPARAM {
    }

    public static class ECCPUBLICKEYBLOB extends Skf.ECCPUBLICKEYBLOB {
    }

    public static class ECCPRIVATEKEYBLOB extends Skf.ECCPRIVATEKEYBLOB {
    }

    public static class ECCCIPHERBLOB extends Skf.ECCCIPHERBLOB {
    }

    public static class ECCSIGNATUREBLOB extends Skf.ECCSIGNATUREBLOB {
    }

    public static class ENVELOPEDKEYBLOB extends Skf.ENVELOPEDKEYBLOB {
    }

    public static class FILEATTRIBUTE extends Skf.FILEATTRIBUTE {
    }

    public static class RSAPUBLICKEYBLOB extends Skf.RSAPUBLICKEYBLOB {
    }
}
