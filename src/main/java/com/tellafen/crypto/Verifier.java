package com.tellafen.crypto;

import com.tellafen.crypto.exception.VerifyException;

/**
 * 验签者
 */
public interface Verifier {

    /**
     * 验签
     * @param plain 原文
     * @param signature 签名
     * @return 成功 true, 失败 false
     */
    public boolean  verify(byte[] plain, byte[] signature) throws VerifyException;

    /**
     * 验签
     *
     * @param indata    原文
     * @param offset    原文偏移
     * @param length    原文长度
     * @param signature 签名
     * @return 成功 true, 失败 false
     */
    public boolean verify(byte[] indata, int offset, int length, byte[] signature) throws VerifyException;

    /**
     * 初始化验签数据
     */
    public void verifyUpdate(byte[] indata, int offset, int length) throws VerifyException;

    /**
     * 初始化验签结束
     *
     * @return 成功 true, 失败 false
     */
    public boolean verifyFinal(byte[] signature) throws VerifyException;
}
