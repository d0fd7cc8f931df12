/*
 * Defines symmetric encryption and decryption operations, plus the catalogue of algorithm names
 * and numeric ids they accept. Transformations are strings in the algorithm/mode/padding form used
 * by javax.crypto. They cover six cipher families, each in ECB without padding, CBC without
 * padding and CBC with PKCS5 padding. AlgMap turns a numeric id into its transformation string, so
 * a caller can store an int and recover the name. Operations come in one-shot, stream and
 * update/final forms: update calls feed data and a final call finishes.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.SymCryptException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * 对称加密
 */
public interface SymCrypter {
    /**
     * DES
     **/
    String DES                  = "DES";
    /**
     * These are mode and padding variants of the family name. ECB uses no IV while CBC chains
     * blocks, and NoPadding requires input whose length is a multiple of the block size.
     */
    String DES_ECB_NoPadding    = "DES/ECB/NoPadding";
    String DES_CBC_NoPadding    = "DES/CBC/NoPadding";
    String DES_CBC_PKCS5Padding = "DES/CBC/PKCS5Padding";

    /**
     * 3DES
     **/
    String DESede                   = "DESede";
    String DESede_ECB_NoPadding     = "DESede/ECB/NoPadding";
    String DESede_CBC_NoPadding     = "DESede/CBC/NoPadding";
    String DESede_CBC_PKCS5Padding  = "DESede/CBC/PKCS5Padding";

    /**
     * AES
     */
    String AES                  = "AES";
    String AES_ECB_NoPadding    = "AES/ECB/NoPadding";
    String AES_CBC_NoPadding    = "AES/CBC/NoPadding";
    String AES_CBC_PKCS5Padding = "AES/CBC/PKCS5Padding";

    /**
     * SSF33
     */
    String SSF33                    = "SSF33";
    String SSF33_ECB_NoPadding      = "SSF33/ECB/NoPadding";
    String SSF33_CBC_NoPadding      = "SSF33/CBC/NoPadding";
    String SSF33_CBC_PKCS5Padding   = "SSF33/CBC/PKCS5Padding";

    /**
     * SCB2
     */
    String SCB2                     = "SCB2";
    String SCB2_ECB_NoPadding       = "SCB2/ECB/NoPadding";
    String SCB2_CBC_NoPadding       = "SCB2/CBC/NoPadding";
    String SCB2_CBC_PKCS5Padding    = "SCB2/CBC/PKCS5Padding";

    /**
     * SMS4
     */
    String SMS4                     = "SMS4";
    String SMS4_ECB_NoPadding       = "SMS4/ECB/NoPadding";
    String SMS4_CBC_NoPadding       = "SMS4/CBC/NoPadding";
    String SMS4_CBC_PKCS5Padding    = "SMS4/CBC/PKCS5Padding";


    /**
     * Ids run from 0 to 17 with no gaps, three per family in the order ECB/NoPadding,
     * CBC/NoPadding, CBC/PKCS5Padding. An id therefore equals three times the family position plus
     * the variant. For example, AES is family 2 and CBC/PKCS5Padding is variant 2, giving 3*2+2 =
     * 8.
     */
    public static final int ID_DES_ECB_NoPadding    = 0;
    public static final int ID_DES_CBC_NoPadding    = 1;
    public static final int ID_DES_CBC_PKCS5Padding = 2;

    public static final int ID_DESede_ECB_NoPadding     = 3;
    public static final int ID_DESede_CBC_NoPadding     = 4;
    public static final int ID_DESede_CBC_PKCS5Padding  = 5;

    public static final int ID_AES_ECB_NoPadding    = 6;
    public static final int ID_AES_CBC_NoPadding    = 7;
    public static final int ID_AES_CBC_PKCS5Padding = 8;

    public static final int ID_SSF33_ECB_NoPadding      = 9;
    public static final int ID_SSF33_CBC_NoPadding      = 10;
    public static final int ID_SSF33_CBC_PKCS5Padding   = 11;

    public static final int ID_SCB2_ECB_NoPadding       = 12;
    public static final int ID_SCB2_CBC_NoPadding       = 13;
    public static final int ID_SCB2_CBC_PKCS5Padding    = 14;

    public static final int ID_SMS4_ECB_NoPadding       = 15;
    public static final int ID_SMS4_CBC_NoPadding       = 16;
    public static final int ID_SMS4_CBC_PKCS5Padding    = 17;

    /**
     * 通过算法ID获得算法字符串
     */
    public static class AlgMap {
        /**
         * Filled once by the static block below and read only by getAlgById. Bare family names
         * such as AES have no id and are not in it.
         */
        private static Map<Integer, String> algMap = new HashMap<Integer, String>();
        static {
            algMap.put(ID_DES_ECB_NoPadding,        DES_ECB_NoPadding);
            algMap.put(ID_DES_CBC_NoPadding,        DES_CBC_NoPadding);
            algMap.put(ID_DES_CBC_PKCS5Padding,     DES_CBC_PKCS5Padding);

            algMap.put(ID_DESede_ECB_NoPadding,     DESede_ECB_NoPadding);
            algMap.put(ID_DESede_CBC_NoPadding,     DESede_CBC_NoPadding);
            algMap.put(ID_DESede_CBC_PKCS5Padding,  DESede_CBC_PKCS5Padding);

            algMap.put(ID_AES_ECB_NoPadding,        AES_ECB_NoPadding);
            algMap.put(ID_AES_CBC_NoPadding,        AES_CBC_NoPadding);
            algMap.put(ID_AES_CBC_PKCS5Padding,     AES_CBC_PKCS5Padding);

            algMap.put(ID_SSF33_ECB_NoPadding,      SSF33_ECB_NoPadding);
            algMap.put(ID_SSF33_CBC_NoPadding,      SSF33_CBC_NoPadding);
            algMap.put(ID_SSF33_CBC_PKCS5Padding,   SSF33_CBC_PKCS5Padding);

            algMap.put(ID_SCB2_ECB_NoPadding,       SCB2_ECB_NoPadding);
            algMap.put(ID_SCB2_CBC_NoPadding,       SCB2_CBC_NoPadding);
            algMap.put(ID_SCB2_CBC_PKCS5Padding,    SCB2_CBC_PKCS5Padding);

            algMap.put(ID_SMS4_ECB_NoPadding,       SMS4_ECB_NoPadding);
            algMap.put(ID_SMS4_CBC_NoPadding,       SMS4_CBC_NoPadding);
            algMap.put(ID_SMS4_CBC_PKCS5Padding,    SMS4_CBC_PKCS5Padding);
        }

        /**
         * 算法ID映射为算法名称
         * @param algId 算法ID
         * @return 算法名称
         */
        public static String getAlgById(int algId) throws NoSuchAlgorithmException {
            // Checked explicitly so that an unknown id, such as 18 or -1, fails with
            // NoSuchAlgorithmException instead of returning null.
            if (!algMap.containsKey(algId))
                throw new NoSuchAlgorithmException("不支持算法ID" + algId);
            return algMap.get(algId);
        }
    }

    /**
     * 对数据进行加解密
     */
    public byte[] symCrypt(byte[] info) throws SymCryptException;

    /**
     * 初始解密数据
     */
    public byte[] symCryptUpdate(byte[] indata) throws SymCryptException;

    /**
     * 初始解密数据, 缓冲区位移和初始解密数据的长度
     * @param indata 解密数据
     * @param offset 解密数据在缓冲区的位移
     * @param length 解密数据的长度
     */
    public byte[] symCryptUpdate(byte[] indata, int offset, int length) throws SymCryptException;

    /**
     * 结束解密数据
     * @return 解密结果数据
     */
    public byte[] symCryptFinal(byte[] info) throws SymCryptException;


    /**
     * 结束解密数据
     * @return 解密结果数据
     */
    public byte[] symCryptFinal() throws SymCryptException;

    /**
     * getOutputLength tells how large an output buffer must be for a given input length, for use
     * with the array-based overloads below.
     */
    public int         getOutputLength(int inputLength);
    public int         getBlockSize();

    /**
     * Stream form: reads all input from in and writes the transformed bytes to out in one call.
     */
    public void symCrypt(InputStream in, OutputStream out) throws SymCryptException;

    /**
     * These have the same shape as javax.crypto Cipher.update and doFinal with a caller-supplied
     * output array. In that API, the int returned is the number of bytes stored starting at
     * outputOffset.
     */
    public int symCryptUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws SymCryptException;
    public int symCryptFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws SymCryptException;


}
