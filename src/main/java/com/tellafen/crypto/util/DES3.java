/*
 * Offers string-level triple-DES in CBC mode with PKCS5 padding, after registering the
 * BouncyCastle provider. Text becomes default-charset bytes and is encrypted under the key string
 * padded with '=' to 16 or more characters. The result is returned as uppercase hex, and
 * decryption reverses each step. Encrypt and decrypt build the same fixed IV of eight zero bytes,
 * so no IV needs to travel with the ciphertext. main prints a round trip of a short string, then
 * the encrypted Base64 of a file.
 */
package com.tellafen.crypto.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.util.encoders.Base64;

public final class DES3 {
    private final static String DEFAULT_KEY = "";
    private final static String alg = "DESede/CBC/PKCS5Padding";
    
    static{
		// Runs once when the class loads. Cipher.getInstance is called without a provider name, so
		// it takes the first installed provider that offers the transformation.
		Security.addProvider(new BouncyCastleProvider());
    }
    /**
     * 加密数据
     * @param data 待加密数据
     * @param key  密钥
     * @return 加密后的数据
     */
    private static byte[] encrypt(byte[] data,byte[] key) throws Exception{
        Cipher cipher = Cipher.getInstance(alg);
        byte[] iv = new byte[8];
        for(int i=0;i<8;i++){
        	iv[i] = 0;
        }
        // SecretKeySpec does not check the length; an unusable key size is only rejected when
        // cipher.init runs.
        Key secretKey = new SecretKeySpec(key, alg);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey,new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
    
    /**
     * 解密数据
     * @param data 待解密数据
     * @param key  密钥
     * @return 解密后的数据
     */
    private static byte[] decrypt(byte[] data,byte[] key) throws Exception{
         //Cipher对象实际完成解密操作
        Cipher cipher = Cipher.getInstance(alg);
        byte[] iv = new byte[8];
        for(int i=0;i<8;i++){
        	iv[i] = 0;
        }
    	Key secretKey = new SecretKeySpec(key, alg);
        //用密钥初始化Cipher对象
        cipher.init(Cipher.DECRYPT_MODE, secretKey,new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
    
    /**
     * 转换成Hex
     */
    private static String byte2hex(byte[] b){
    	// Each byte becomes exactly two hex digits, zero-filled when needed, and the whole string
    	// is uppercased at the end.
    	String hs="";
    	String stmp="";
    	for (int n=0;n<b.length;n++){
    	    stmp=(Integer.toHexString(b[n] & 0XFF));
    	    if (stmp.length()==1) hs=hs+"0"+stmp;
    	    else hs=hs+stmp;
    	}
    	return hs.toUpperCase();
    }
    
    /**
     * Odd-length input returns null, which decrypt then hands to the cipher instead of bytes.
     */
    private static byte[] hex2byte(String instr){
        // 两个字符表示一个字节，所以字节数组长度是字符串长度除以2	
    	if ((instr.length() % 2) != 0) return null;
    	byte[] b = new byte[instr.length() / 2];
    	for (int n = 0; n < instr.length(); n += 2) {
    		String item = instr.substring(n, n + 2);
    		b[n /2] = (byte)Integer.parseInt(item, 16);
    	}
    	return b;
    }
    
    /**
     * "abc" and "abcdefgh" both become 16 characters, while a 17-character key grows to 24.
     */
    private static String padTo8(String instr){
    	String tmp = instr;
    	// triple DES takes a 16 or 24 byte key, so a key of one to eight characters is padded on to 16
    	while(tmp.length() % 8 != 0 || tmp.length() == 8){
    		tmp = tmp+"=";
    	}
    	return tmp;
    }      
    
    public static String encrypt( String data ) throws Exception{
    	return byte2hex(encrypt(data.getBytes(),padTo8(DEFAULT_KEY).getBytes()));
    }
    
    public static String decrypt( String data ) throws Exception{
    	return new String(decrypt(hex2byte(data),padTo8(DEFAULT_KEY).getBytes()));
    }
    
    public static String encrypt( String data, String key ) throws Exception{
    	return byte2hex(encrypt(data.getBytes(),padTo8(key).getBytes()));
    }
    
    public static String decrypt( String data, String key ) throws Exception{
    	// Must get the same key string as encrypt, since both pass it through padTo8 and the same
    	// zero IV.
    	return new String(decrypt(hex2byte(data),padTo8(key).getBytes()));
    }

	public static void main(String args[]) throws Exception{
		// Round-trips an 8-character string to show that decrypt restores the encrypted text.
		String data = "12345678";
		String enc = encrypt(data,DEFAULT_KEY);
		System.out.println(enc);
		System.out.println(decrypt(enc,DEFAULT_KEY));
		File f=new File("E:\\MidWare\\trunk\\Mobile\\tools\\LICENSE.xml");
		FileInputStream fin = new FileInputStream(f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte buf[] = new byte[2048];
		int nRead = -1;
		while ( (nRead = fin.read(buf)) != -1) {
        	out.write(buf, 0, nRead);
        }
        fin.close();
        out.close();
        // The file bytes are Base64-encoded so the encrypted text is ASCII.
        String data1 = new String(Base64.encode(out.toByteArray()),"utf-8");
		System.out.println(encrypt(data1));

	}
}
