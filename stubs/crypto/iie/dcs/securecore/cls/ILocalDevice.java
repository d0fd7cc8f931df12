// Stand-in for the IIE securecore SDK device handle (iie.dcs.securecore.cls.ILocalDevice), obtained from
// LocalDevice.getLocalDevice(): one application with user PIN (retry count), containers, random bytes and
// SM2 encryption to an outside public key.
package iie.dcs.securecore.cls;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

public interface ILocalDevice {
    String getSerialNumber();

    ResultCode SKF_ExtECCEncrypt(ECCPublicKeyBlob pub, byte[] data, ECCCipherBlob cipher);

    /** Checks the user PIN; retry[0] gets the tries left. */
    ResultCode SKF_VerifyPIN(String pin, int[] retry);

    ResultCode SKF_ChangePIN(String oldPin, String newPin, int[] retry);

    /** Sets a new user PIN after the admin PIN is checked. */
    ResultCode SKF_UnblockPIN(String adminPin, String newPin, int[] retry);

    void SKF_ClearSecureState();

    byte[] SKF_GenRandom(int len);

    String[] SKF_EnumContainer();

    ILocalContainer SKF_CreateContainer(String name) throws SecureCoreException;

    ILocalContainer SKF_OpenContainer(String name) throws SecureCoreException;

    ResultCode SKF_DeleteContainer(String name);
}
