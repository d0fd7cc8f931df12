// Stand-in for the IIE securecore SDK session key handle (iie.dcs.securecore.cls.ISessionKey).
package iie.dcs.securecore.cls;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

public interface ISessionKey {
    ResultCode SKF_EncryptInit(BlockCipherParam param);

    /** Encrypts the whole input (after SKF_EncryptInit). */
    byte[] SKF_Encrypt(byte[] data) throws SecureCoreException;
}
