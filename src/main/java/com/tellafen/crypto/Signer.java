package com.tellafen.crypto;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;

/**
 * 签名者
 */
public interface Signer {
    /**
     * SM3WithSM2算法签名
     */
    public final static String SM3WithSM2 = "SM3WithSM2";

    /**
     * SHA1WithRSA算法签名
     */
    public final static String SHA1WithRSA = "SHA1WithRSA";

    /**
     * 签名
     * @param indata 待签名数据
     * @return 签名数据
     */
    public byte[]   sign(byte[] indata) throws SignException, ConnectionException, LoginException;

    /**
     * base64编码签名
     * @param indata 待签名数据
     * @return base64编码的签名数据
     */
    public String   signB64(byte[] indata) throws SignException, ConnectionException, LoginException;

    /**
     * 签名文件
     * @param filePath 待签名文件路径
     * @return 整个文件的签名
     */
    public byte[]   signFile(String filePath) throws SignException, ConnectionException, LoginException;

    /**
     * 签名文件(base64)
     * @param filePath 待签名文件路径
     * @return 整个文件base64编码的签名
     */
    public String   signFileB64(String filePath) throws SignException, ConnectionException, LoginException;

    /**
     * 取消签名
     */
    public void     cancel() throws SignException;

    /**
     * 初始化签名数据
     * @param indata 签名数据
     */
    public void     signUpdate(byte[] indata) throws SignException;

    /**
     * 初始化签名数据
     * @param indata 签名数据
     * @param offset 签名数据位置
     * @param length 签名数据长度
     */
    public void     signUpdate(byte[] indata, int offset, int length) throws SignException;

    /**
     * 返回签名, 结束签名
     * @return 签名数据
     */
    public byte[]   signFinal() throws SignException, ConnectionException, LoginException;

    /**
     * 返回base64编码的签名, 结束签名
     * @return base64编码的签名数据
     */
    public String   signFinalB64() throws SignException, ConnectionException, LoginException;
}
