// Stand-in for the IIE securecore SDK container handle (iie.dcs.securecore.cls.ILocalContainer): SM2 sign and
// exchange key pairs and certificates; private-key calls take the user PIN, which the device checks (and counts down).
package iie.dcs.securecore.cls;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

public interface ILocalContainer {
    String getName();

    /** 0 empty, 2 SM2. */
    int getContainerType();

    ResultCode SKF_ImportCertificate(boolean sign, byte[] cert);

    /** The certificate (DER), or null. */
    byte[] SKF_ExportCertificate(boolean sign);

    /** New SM2 sign key pair; its public key goes to pub. */
    ResultCode SKF_GenECCKeyPair(long alg, ECCPublicKeyBlob pub);

    /** The 132-byte SKF public key blob (BitLen, X[64], Y[64]). */
    byte[] SKF_ExportPublicKey(boolean sign) throws SecureCoreException;

    /** New session key of alg, SM2-encrypted to pub into cipher. */
    ISessionKey SKF_ECCExportSessionKey(long alg, ECCPublicKeyBlob pub, ECCCipherBlob cipher) throws SecureCoreException;

    /** Imports the enveloped SM2 exchange key pair (session key encrypted to the sign key). */
    ResultCode SKF_ImportECCKeyPair(String pin, EnvelopedKeyBlob blob);

    /** Decrypts with the exchange key. */
    byte[] SKF_ECCDecrypt(String pin, ECCCipherBlob cipher) throws SecureCoreException;

    /** SM3 with Z (default ID, sign public key) over data, signed with the sign key. */
    ResultCode SKF_ECCHashAndSignData(String pin, byte[] data, ECCSignatureBlob sig);
}
