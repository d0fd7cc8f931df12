package com.tellafen.crypto;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;

/**
 * 非对称加解密接口
 */
public interface AsymCrypter {

    /**
     * 加解密
     *
     * @param in 待加解密数据
     * @return 加解密结果
     * @throws com.tellafen.crypto.exception.AsymCryptException 非对称加解密异常
     * @throws com.tellafen.crypto.exception.ConnectionException 连接异常
     */
    public byte[] crypt(byte[] in) throws AsymCryptException, ConnectionException;

}
