package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.ContainerBase;

/**
 * A key container on a Device, with one signing and one encryption certificate slot chosen by the
 * boolean in getCert, setCert and getPubKey. getType is compared with TYPE_RSA or TYPE_SM2.
 * Operations that use the private key come in three forms: with no argument, with a Context for
 * PIN entry, or with a LoginResultListener for the login result. signHash and login(Login) declare
 * ConnectionException, unlike the other private-key operations. isPubDev and setPubDev take a
 * Context on each call rather than using one held by the container.
 */
public interface Container {

    /**
     * 容器类型RSA
     */
    public static final String TYPE_RSA = "RSA";

    /**
     * Type string for SM2 containers, the counterpart of TYPE_RSA. Compare it with getType() using
     * equals, since these are String values.
     */
    public static final String TYPE_SM2 = "SM2";

    /**
     * 获取容器类型
     *
     * @return 容器类型
     */
    public String getType();

    /**
     * 获取用户证书
     *
     * @param isEncrypt 是否加密证书
     * @return 证书
     */
    Cert getCert(boolean isEncrypt) throws NoCertExistException;

    /**
     * 获取容器密钥
     *
     * @param encrypt 是否加密
     * @return 容器密钥
     */
    byte[] getPubKey(boolean encrypt) throws ContainerException;

    /**
     * 得到容器所在设备
     *
     * @return 容器所在设备
     */
    public Device getDevice();

    /**
     * 添加用户证书
     *
     * @param isEncryptCert 是否加密证书
     * @param cert          证书
     */
    void setCert(boolean isEncryptCert, Cert cert) throws ImportCertException, LoginException,
            DeviceException, NoCertExistException, CertException;

    /**
     * 生成密钥对
     *
     * @param bits 密钥位数
     */
    void generateKeyPair(int bits) throws GenKeyPairException, LoginException, DeviceException,
            NoCertExistException, InterruptedException, CertException;

    /**
     * 使用密码令牌登录
     * 
     * @throws LoginException   登录异常
     * @throws DeviceException  设备异常
     * @throws NoCertExistException 没有证书异常
     * @throws InterruptedException 中断异常
     */
    void login() throws LoginException, DeviceException, NoCertExistException, 
    	InterruptedException, CertException;

    /**
     * 使用密码令牌登录
     * 
     * @throws LoginException   登录异常
     * @throws ConnectionException  连接异常
     */
    public void login(Login loginParamObject) throws LoginException, ConnectionException;
    
    /**
     * 使用密码令牌登录
     * 
     * @param listener  登录结果接口
     * @throws LoginException   登录异常
     * @throws DeviceException  设备异常
     * @throws NoCertExistException 无证书异常
     * @throws InterruptedException 中断异常
     */
    void login(ContainerBase.LoginResultListener listener) throws LoginException, DeviceException, 
    	NoCertExistException, InterruptedException, CertException;

    /**
     * 将密钥对保存到容器
     *
     * @param encKeyPair 加密的密钥对
     * @param protectKey 保护密钥
     * @throws com.tellafen.crypto.exception.ImportKeyPairException 导入密钥对异常
     */
    void importKeyPair(byte[] encKeyPair, byte[] protectKey)
            throws ImportKeyPairException, LoginException, DeviceException,
            InterruptedException, NoCertExistException, CertException;
    
    /**
     * 将加密保护的密钥对保存到容器
     *
     * @param encAlg     加密算法
     * @param uniqueName 唯一名称
     * @param encKeyPair 已加密的密钥对
     * @param protectKey 保护密钥
     * @throws ImportKeyPairException 导入密钥对异常
     */
    void importWappedKeyPair(String encAlg,
                             byte[] uniqueName, byte[] encKeyPair, byte[] protectKey)
            throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException,
            DeviceException, NoCertExistException, InterruptedException, CertException;

    /**
     * @return 产生一个签名者
     */
    public Signer createSigner() throws SignException, LoginException, DeviceException,
            NoCertExistException, InterruptedException, CertException;
    
    /**
     * 创建签名器
     * 
     * @param signAlg 签名算法
     * @return 签名器
     */
    public Signer createSigner(String signAlg) throws SignException, LoginException, 
    	DeviceException, InterruptedException, NoCertExistException, CertException;


    /**
     * 创建签名器
     * 
     * @param signAlg 签名算法
     * @param context   签名时弹出PIN码的Activity
     * @return 签名器
     */
    public Signer createSigner(String signAlg, Context context) throws SignException, 
    	LoginException, DeviceException, InterruptedException, NoCertExistException, CertException;

    /**
     * @param listener  登录结果接口
     * @return 产生一个签名者
     */
    public Signer createSigner(String signAlg, ContainerBase.LoginResultListener listener) throws SignException, 
    	LoginException, DeviceException, InterruptedException, NoCertExistException, CertException;

    /**
     * 获取非对称加解密器
     *
     * @param encrypt 是否加密
     * @return 加解密器
     */
    public AsymCrypter createAsymCrypter(boolean encrypt) throws AsymCryptException, 
    	LoginException, DeviceException, InterruptedException, NoCertExistException, CertException;


    /**
     * 获取非对称加解密器
     *
     * @param context  弹出PIN码的Activity
     * @return 加解密器
     */
    public AsymCrypter createAsymCrypter(boolean encrypt, 
    		Context context) throws AsymCryptException, LoginException, 
    		DeviceException, InterruptedException, NoCertExistException, CertException;

    /**
     * 获取非对称加解密器
     *
     * @param listener 登录结果接口
     * @return 加解密器
     */
    public AsymCrypter createAsymCrypter(boolean encrypt, 
    		ContainerBase.LoginResultListener listener) throws AsymCryptException, LoginException, 
    		DeviceException, InterruptedException, NoCertExistException, CertException;

    /**
     * 使用密钥对，做私钥运算。
     *
     * @return 签名值
     */
    public byte[] signHash(byte[] in) throws SignException, ConnectionException, LoginException,
            NoCertExistException, InterruptedException;

    /**
     * 判断是否支持某种算法签名
     *
     * @param algName 算法名称
     * @return 是否支持算法签名
     */
    public boolean isSupportSignAlg(String algName);

    /**
     * 得到容器所支持的签名类型
     *
     * @return 容器所支持的签名类型
     */
    public String[] supportSignAlgs();

    /**
     * 判断证书是否公用的
     *
     * @return 证书是否公用的
     */
    public boolean isPubDev(Context ctx) throws DeviceException, CertException,
            NoCertExistException;

    /**
     * 设置证书为或者不为公用证书
     *
     * @param isPubDev 设置是否为公用证书
     * @throws LoginException           登录异常
     * @throws DeviceException          设备异常
     * @throws NoCertExistException 没有证书
     */
    public void setPubDev(Context ctx, boolean isPubDev) throws DeviceException, CertException,
            NoCertExistException, LoginException;

}
