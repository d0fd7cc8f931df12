/*
 * Base for symmetric ciphers: it turns the two abstract buffer-to-buffer primitives,
 * symCryptUpdate and symCryptFinal, into array-returning and stream-driven helpers. Each helper
 * sizes its output buffer from getOutputLength and getBlockSize, which read the algorithm string
 * given at construction. It then calls the subclass primitive and copies out only the bytes the
 * subclass reports written. Incremental use is any number of update calls followed by one final
 * call.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.SymCryptException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 对称加密器基类，为各具体实现类提供公用实现
 */
public abstract class SymCrypterBase implements SymCrypter {	
    /**
     * Algorithm description such as "AES/CBC/PKCS5Padding"; its prefix picks the block size and
     * its suffix picks the padding rule.
     */
    String alg;
    
    public SymCrypterBase(String alg){
    	this.alg = alg;
    }
	public abstract int symCryptUpdate(byte[] src, int start, int len,byte[] dst, int start2) throws SymCryptException;

	public abstract int symCryptFinal(byte[] src, int start, int len,byte[] dst, int start2) throws SymCryptException;
 
    /**
     * Allocates getOutputLength(len) plus one block for bytes buffered by earlier updates, and
     * copies out exactly the bytes the subclass reports written.
     */
    public byte[] symCryptUpdate(byte[] src, int start, int len) throws SymCryptException {    	   	
    	byte[] dst = new byte[getBlockSize()+getOutputLength(len)]; 
        int outLen = symCryptUpdate(src, start, len, dst, 0);
        byte[] ret = new byte[outLen];
        System.arraycopy(dst, 0, ret, 0, outLen);
        return ret;
    }

    /**
     * Same sizing and trimming as the range overload, applied to the whole array.
     */
    public byte[] symCryptUpdate(byte[] in) throws SymCryptException{
        byte[]  dst = new byte[getBlockSize()+getOutputLength(in.length)];
        int outLen  = symCryptUpdate(in, 0, in.length, dst, 0);
        byte[] ret  = new byte[outLen];
        System.arraycopy(dst, 0,  ret, 0, outLen);
        return ret;
    }

    /**
     * Finishes with no new input, so only the bytes the subclass still holds are produced.
     */
    public byte[] symCryptFinal() throws SymCryptException{
        return symCryptFinal(new byte[0]);
    }    

    public byte[] symCryptFinal(byte[] in) throws SymCryptException {
      // One spare block beyond the estimate, as in the update overloads, covers bytes held from
      // earlier updates.
      byte[] dst = new byte[getBlockSize()+getOutputLength(in.length) ];
      int outLen = symCryptFinal(in, 0, in.length, dst, 0);
      byte[] ret = new byte[outLen];
	  System.arraycopy(dst, 0, ret, 0, outLen);
	  return ret;
    }    
    public byte[] symCrypt(byte[] in) throws SymCryptException {
        // Single-shot path that goes straight to final with no spare block; with PKCS5Padding and
        // 16-byte blocks, 32 input bytes get a 48-byte buffer, which is returned as is only when
        // all 48 are written, and otherwise as a trimmed copy.
        byte[] out = new byte[getOutputLength(in.length)];
        int outLen = symCryptFinal(in, 0, in.length, out, 0);
        if( outLen != out.length ) {
        	byte[] ret = new byte[outLen];
        	System.arraycopy(out, 0, ret, 0, outLen);
        	return ret;
        }
        return out;
    }

    public void symCrypt(InputStream in,OutputStream out) throws SymCryptException{
        // Reads in chunks of 100 blocks, for example 1600 bytes for AES; a read result of -1 or 0
        // ends the loop, and the final call with zero length flushes what remains. Neither stream
        // is closed here.
        byte[] src = new byte[getBlockSize()*100];
        byte[] dst = new byte[getOutputLength(src.length)];
        try {
            for( ;; ) {
                int len = in.read(src);
                if( len <= 0 )
                    break;
                int outLen = symCryptUpdate(src, 0, len, dst, 0);
                out.write(dst, 0, outLen);
            }
            int outLen = symCryptFinal(src, 0, 0, dst, 0);
            if( outLen != 0 ) {
                out.write(dst, 0, outLen);
            }
        }catch(IOException ex) {
            throw new SymCryptException(ex);
        }
    }

	/**
	 * Under PKCS5Padding a full padding block is always counted: with 16-byte blocks, 20 bytes
	 * give (1+1)*16 = 32 and 32 bytes give 48; any other padding maps length to itself.
	 */
	public int getOutputLength(int inlen){
		if( alg.endsWith("NoPadding") )
		    return inlen;
		else if( alg.endsWith("PKCS5Padding") ) 
		    return (inlen/getBlockSize()+1)*getBlockSize();
		else 
			return inlen;
	}
	
	/**
	 * The match includes the slash, so a bare "DES" falls through to 0.
	 */
	public int getBlockSize(){
	    if( alg.startsWith("DES/") ) 
	    	return 8;
	    else if( alg.startsWith("DESede/") ) 
	    	return 3*8;
	    else if( alg.startsWith("AES/") ) 
	    	return 16;
	    else if( alg.startsWith("SSF33/") ) 
	    	return 16;
	    else if( alg.startsWith("SCB2/") ) 
	    	return 16;
	    else if( alg.startsWith("SMS4/") )
	    	return 16;
	    else 
	    	return 0;
	}
	
	/**
	 * 获取指定算法的iv的字节长度
	 * @param alg 算法描述，形如:<br/>
	 *         Algorithm[/ModeOfOperation[/Padding]], 如: <br/>
	 *            DES, SMS4, DES/ECB/NoPadding<br/>
	 * @return 如果是ECB模式下返回值无意义，否则为对应算法的块大小的字节数
	 */
	public static int getIvSize(String alg) {
	    // "DESede/" gives 8 here, while getBlockSize gives 24 for the same prefix.
	    if( alg.startsWith("DES/") ) 
	    	return 8;
	    else if( alg.startsWith("DESede/") ) 
	    	return 8;
	    else if( alg.startsWith("AES/") ) 
	    	return 16;
	    else if( alg.startsWith("SSF33/") ) 
	    	return 16;
	    else if( alg.startsWith("SCB2/") ) 
	    	return 16;
	    else if( alg.startsWith("SMS4/") )
	    	return 16;
	    else
	    	return 0;
	}
	/**
	 * 检测指定算法描述下是否需要使用iv
	 * @param alg 算法描述，形如:<br/>
	 *         Algorithm[/ModeOfOperation[/Padding]], 如: <br/>
	 *            DES, SMS4, DES/ECB/NoPadding<br/>
	 * @return true:需要使用iv，否则不需要
	 */
	public static boolean isNeedIv(String alg) {
		// True whenever "ECB" appears nowhere in the string, including for bare names such as
		// "SMS4".
		return alg.indexOf("ECB")==-1;
	}	
}
