/*
 * Encrypts and decrypts strings with DES. The text key is padded with "=" to a multiple of 8
 * characters and turned into a DES key, the plaintext bytes are encrypted, and the ciphertext
 * comes back as uppercase hex; decryption reverses each step. The private byte-array methods do
 * the cipher work, while byte2hex and hex2byte handle the hex form. The public overloads choose
 * between DEFAULT_KEY and a caller-supplied key.
 */
package com.tellafen.identity.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加密与解密的方法
 */
public class DES {
    private static final String DES = "DES";
    private static final String DEFAULT_KEY = "";

    /**
     * 加密
     * @param src
     * @return
     * @throws Exception
     */
    private static byte[] encrypt(byte[] src, byte[] keyBytes) throws Exception {
        // The "DES" transformation leaves mode and padding to the provider's defaults, so
        // encrypting and decrypting sides need the same defaults. DESKeySpec reads only the first
        // 8 key bytes and throws InvalidKeyException when fewer are given.
        SecureRandom sr = new SecureRandom();
        //DES算法要求有一个可信任的随机数
        DESKeySpec dks = new DESKeySpec(keyBytes);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance(DES);
        cipher.init(Cipher.ENCRYPT_MODE,key,sr);
        return cipher.doFinal(src);
    }

    /**
     * 解密
     * @param buf
     * @return
     * @throws Exception
     */
    private static byte[] decrypt(byte[] buf, byte[] keyBytes) throws Exception {
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(keyBytes);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance(DES);
        cipher.init(Cipher.DECRYPT_MODE, key,sr);
        return cipher.doFinal(buf);
    }

    private static String byte2hex(byte[] b){
        String hs = "";
        String stmp = "";
        for(int n = 0; n < b.length; n++){
            // Masking with 0xFF maps a signed byte into 0..255, and single-digit results get a
            // leading zero, so each byte yields exactly two characters: (byte)-1 gives "FF" and 10
            // gives "0A".
            stmp = Integer.toHexString(b[n] & 0XFF);
            if(stmp.length() == 1)
                hs = hs +"0" + stmp;
            else
                hs = hs + stmp;
        }
        return hs.toUpperCase();
    }
    private static byte[] hex2byte(String s){
        // An odd length cannot form whole bytes and returns null. Otherwise each pair is parsed in
        // base 16 in either case, so "0aFF" gives {10, -1}, and a non-hex pair throws
        // NumberFormatException.
        if(s.length() % 2 != 0)
            return null;
        byte[] b = new byte[s.length() / 2];
        for(int i = 0; i < s.length();i = i + 2){
            b[i / 2] = (byte)Integer.parseInt(s.substring(i,i + 2), 16);
        }
        return b;
    }

    /**
     * 把字符串补齐为8的倍数长度
     * @param src
     */
    private static String padTo8(String src){
        // Appends "=" until the length is a multiple of 8, so "abc" becomes "abc=====" and a
        // 9-character key grows to 16. Since only the first 8 key bytes are used, characters past
        // them do not change the key.
        while(src.length() % 8 != 0){
            src = src + "=";
        }
        return src;
    }


    /**
     * 默认密钥加密
     * @param src
     * @return
     * @throws Exception
     */
    public static String encrypt(String src) throws Exception {
        return byte2hex(encrypt(src.getBytes(), padTo8(DEFAULT_KEY).getBytes()));
    }

    /**
     * 默认密钥解密
     * @return
     * @throws Exception
     */
    public static String decrypt(String src) throws Exception {
        return new String(decrypt(hex2byte(src), padTo8(DEFAULT_KEY).getBytes()));
    }

    /**
     * 加密以String明文输出
     * @param src         数据源
     * @param keyBytes    密钥
     * @return
     * @throws Exception
     */
    public static String encrypt(String src, String keyBytes) throws Exception {
        // The source text, the key and decrypt's output String all use the platform default
        // charset. Non-ASCII keys can therefore differ in byte count from their padded character
        // count, and both ends need matching charsets.
        return byte2hex(encrypt(src.getBytes(), padTo8(keyBytes).getBytes()));
    }
    /**
     * 解密
     * @param src         数据源
     * @param keyBytes    密钥
     * @return
     * @throws Exception
     */
    public static String decrypt(String src, String keyBytes) throws Exception {
        return new String(decrypt(hex2byte(src), padTo8(keyBytes).getBytes()));
    }

    public static void main(String[] args) throws Exception {

        System.out.println(decrypt("", ""));
    }
}
