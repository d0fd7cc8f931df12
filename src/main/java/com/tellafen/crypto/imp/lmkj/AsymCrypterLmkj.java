/*
 * Encrypts with the container's public key or decrypts with its private key through the device's
 * SOF application library; the encrypt flag fixes the direction. For SM2, getAsn1Encrypt rewrites
 * the device's raw ciphertext layout as a DER sequence of x, y, hash and ciphertext. On
 * decryption, getPlainEncrypt turns that sequence back into the raw layout. A failed library call
 * is logged with the last error code and then passed to checkMessage.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;

public class AsymCrypterLmkj implements AsymCrypter {
    private boolean encrypt;
    private ContainerLmkj container = null;

    public AsymCrypterLmkj(ContainerLmkj container, boolean encrypt, String asym_algorithm) {
        this.container = container;
        this.encrypt = encrypt;
    }

    @Override
    public byte[] crypt(byte[] input) throws AsymCryptException, ConnectionException {
        try {
            SOF_AppLib app = ((DeviceLmkj) container.getDevice()).GetApp();

            int[] rc = new int[1];
            if ("RSA" == container.getType()) {
            }
            // This exception is caught below and rethrown wrapped in a new AsymCryptException.
            if (input == null || input.length <= 0) {
                throw new AsymCryptException();
            }

            byte[] en = null;
            if (encrypt) {
                // Encryption output goes to a fixed 1024-byte buffer, and the library reports the
                // real length in rc[0].
                byte[] data = new byte[1024];
                rc = new int[1];
                int encRet = app.SOF_PublicEncrypt(container.getContainerName(), 0, input, input.length, data, rc);
                if (encRet != 0) {
                    encRet = SOF_DeviceLib.SOF_GetLastError();
                    LogUtil.error(container.getType(), "加密失败，错误码:" + encRet);
                    ErrorMessage.checkMessage(encRet, (DeviceLmkj) container.getDevice());
                    // Reached when checkMessage returns instead of throwing, so a failed
                    // encryption always ends in an exception.
                    throw new AsymCryptException();
                }
                if ("SM2" == container.getType()) {
                    data = this.getAsn1Encrypt(data, rc[0]);
                    return data;
                }
                en = data;
            } else {
                // 解密
                byte[] pInData = input;
                if ("SM2" == container.getType()) {
                    pInData = getPlainEncrypt(input);
                }
                en = new byte[pInData.length];
                int ret = app.SOF_PrivateDecrypt(container.getContainerName(), 0, pInData, pInData.length, en, rc);
                if (ret != 0) {
                    ret = SOF_DeviceLib.SOF_GetLastError();
                    LogUtil.error(container.getType(), "解密失败，错误码:" + ret);
                    ErrorMessage.checkMessage(ret, (DeviceLmkj) container.getDevice());
                }
            }

            // Only the first rc[0] bytes are returned, dropping the unused buffer space; SM2
            // encryption has already returned its DER form above.
            byte[] tmp = new byte[rc[0]];
            System.arraycopy(en, 0, tmp, 0, rc[0]);
            return tmp;
        } catch (ConnectionException e) {
            throw e;
        } catch (Exception e) {
            throw new AsymCryptException(e);
        }
    }

    /**
     * Reads the raw SM2 layout: x right-aligned in bytes 0-63 and y in bytes 64-127, then a
     * 32-byte hash at 128, a 4-byte little-endian length at 160, and the ciphertext from 164. With
     * a 256-bit key, keySize is 32, so x comes from bytes 32-63.
     */
    private byte[] getAsn1Encrypt(byte[] data, int rc) {
        int keySize = container.getKeyLen(true) / 8;
        byte[] x = new byte[keySize];
        System.arraycopy(data, 64 - keySize, x, 0, keySize);
        byte[] y = new byte[keySize];
        System.arraycopy(data, 128 - keySize, y, 0, keySize);
        byte[] hash = new byte[32];
        System.arraycopy(data, 128, hash, 0, 32);
        byte[] chipherTextSize = new byte[4];
        System.arraycopy(data, 160, chipherTextSize, 0, 4);
        // The embedded length sizes the ciphertext copy; bytes 20 00 00 00 give 32 bytes from
        // offset 164.
        int l = byteToInt(chipherTextSize);
        byte[] chipherText = new byte[l];
        System.arraycopy(data, 4 + 160, chipherText, 0, chipherText.length);
        ASN1EncodableVector ev = new ASN1EncodableVector();
        ev.add(new DERInteger(x));
        ev.add(new DERInteger(y));
        ev.add(new DEROctetString(hash));
        ev.add(new DEROctetString(chipherText));
        DERSequence seq = new DERSequence(ev);
        byte[] en = seq.getDEREncoded();
        return en;
    }

    /**
     * Inverse of getAsn1Encrypt: it parses the DER sequence and rebuilds the raw layout in a
     * buffer of ciphertext length plus 164, with unwritten bytes left zero.
     */
    private byte[] getPlainEncrypt(byte[] data) {
        int keySize = container.getKeyLen(true) / 8;
        ASN1Sequence seq = ASN1Sequence.getInstance(data);
        DERInteger derx = DERInteger.getInstance(seq.getObjectAt(0));
        DERInteger dery = DERInteger.getInstance(seq.getObjectAt(1));
        ASN1OctetString hash = DEROctetString.getInstance(seq.getObjectAt(2));
        ASN1OctetString ctext = DEROctetString.getInstance(seq.getObjectAt(3));
        int ctextSize = ctext.getOctets().length;

        byte[] en = new byte[ctextSize + 164];
        byte[] rr = derx.getPositiveValue().toByteArray();
        // toByteArray may add a leading sign byte, so at most keySize trailing bytes are copied
        // right-aligned. A 33-byte value for a 32-byte key skips its first byte.
        int n = Math.min(rr.length, keySize);
        System.arraycopy(rr, rr.length - n, en, 64 - n, n);
        rr = dery.getPositiveValue().toByteArray();
        n = Math.min(rr.length, keySize);
        System.arraycopy(rr, rr.length - n, en, 128 - n, n);
        System.arraycopy(hash.getOctets(), 0, en, 128, 32);
        System.arraycopy(container.intToByte(ctextSize), 0, en, 160, 4);
        rr = ctext.getOctets();
        System.arraycopy(rr, 0, en, 164, rr.length);
        return en;
    }

    // 从byte数组中取int数值（低字节在前）
    public int byteToInt(byte[] b) {
        // Needs at least four bytes; for example {0x10, 0x01, 0, 0} gives 16 + 256 = 272.
        return (b[0] & 0xff) + ((b[1] & 0xff) << 8) + ((b[2] & 0xff) << 16) + ((b[3] & 0xff) << 24);
    }
}
