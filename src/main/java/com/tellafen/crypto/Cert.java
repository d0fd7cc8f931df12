package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.VerifyException;
import com.tellafen.crypto.imp.ContainerBase;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * 证书接口
 */
public interface Cert {

    /**
     * 解析证书
     *
     * @param cert Base64编码的证书内容
     */
    public void parse(String cert) throws CertException;

    /**
     * 解析证书
     *
     * @param in Der编码的证书
     */
    public void parse(byte[] in) throws CertException;

    /**
     * 解析证书
     *
     * @param is 证书输入流
     */
    public void parse(InputStream is) throws CertException;

    /**
     * 获取证书版本
     *
     * @return the version of the encoded certificate.
     */
    public int getVersion();

    /**
     * 获取证书序列号
     *
     * @return the serial number.
     */
    public BigInteger getSerialNumber();

    /**
     * 判断是否加密证书
     * 
     * @return true or false
     */
    public boolean isEncryptCert();
    
    /**
     * 判断是否签名证书
     * 
     * @return true or false
     */
    public boolean isSignCert();

    /**
     * 获取证书颁发者项
     *
     * @param name 使用名称获取 见 {@link DN}
     * @return 证书颁发者项值
     */
    public String getIssuerItem(String name, int index);

    /**
     * 获取证书颁发者项
     *
     * @param itemtype 使用证书项类型获取 {@link DN}
     * @return 证书颁发者项值
     */
    public String getIssuerItem(int itemtype, int index);

    /**
     * 获取证书颁发者
     * 
     * @return 证书颁发者
     */
    @Deprecated
    public String getIssuer();
    /**
     * 获取证书颁发者
     * 
     * @return 证书颁发者
     */
    public DN getIssuerDN();
    /**
     * 返回证书的有效期始
     *
     * @return 证书的有效期始
     */
    public Date getNotBefore();
    /**
     * 获取证书的有效期始
     * 
     * @return 证书的有效期始
     */
    public String getNotBeforeDateString();

	/**
     * 返回证书的有效期止
     *
     * @return 证书的有效期止
     */
    public Date getNotAfter();
    /**
     * 获取证书的有效期止
     * 
     * @return 证书的有效期止
     */
    public String getNotAfterDateString();
    
    /**
     * 获取证书使用者项
     *
     * @param name 使用名称获取 见 {@link DN}
     * @return 证书使用者项值
     */
    public String getSubjectItem(String name, int index);

    /**
     * 获取证书使用者项
     *
     * @param itemtype 使用证书项类型获取 {@link DN}
     * @return 证书使用者项值
     */
    public String getSubjectItem(int itemtype, int index);
    
    /**
     * 获取证书使用者
     * 
     * @return 证书使用者
     */
    @Deprecated
    public String getSubject();
    
    /**
     * 获取证书使用者
     * 
     * @return 证书使用者
     */
    public DN getSubjectDN();

    /**
     * The subject DN as a string in the order a signing control writes it.
     */
    public String getSubjectSameWithSignCtrl();

    /**
     * The issuer DN as a string in the order a signing control writes it.
     */
    public String getIssuerSameWithSignCtrl();
    
    /**
     * 是否RSA证书
     *
     * @return true or false
     */
    public boolean isRSACert();

    /**
     * 是否SM2证书
     *
     * @return true or false
     */
    public boolean isSM2Cert();

    /**
     * 得到证书公钥类型
     */
    public String getPubKeyType();

    /**
     * 得到证书的bs64公钥
     */
    public String getPubKeyB64();

    /**
     * 获取Base64编码的证书
     *
     * @return Base64编码的证书
     */
    public String getCertB64() throws CertException;

    /**
     * 获取X509证书
     *
     * @return 返回X509证书
     */
    public X509Certificate getX509Certificate();

    /**
     * 获取证书所在容器
     *
     * @return 证书所在容器
     */
    public Container getContainer();

    /**
     * 验证证书
     *
     * @param certByIssuer 颁发者证书
     * @return true or false
     */
    public boolean verify(Cert certByIssuer);

    /**
     * 验证签名
     *
     * @param signAlg 签名算法
     * @return true or false
     * @throws com.tellafen.crypto.exception.VerifyException
     */
    public boolean verifySignature(String signAlg, byte[] plain, byte[] sign) throws VerifyException;

    /**
     * 使用证书对明文数据做加解密
     *
     * @param encrypt 是否加密
     * @param in      待加密数据
     * @return 加密后数据
     */
    public byte[] crypt(boolean encrypt, byte[] in) throws AsymCryptException,
            CertDetachedContainerException, LoginException, DeviceException, NoCertExistException,
            InterruptedException, CertException;
    
    /**
     * Declares only AsymCryptException, without the login, device and container exceptions that
     * crypt(boolean, byte[]) can throw.
     */
    public byte[] extAsymEnCrypt(byte[] in) throws AsymCryptException;
    
    /**
     * 使用证书获取非对称加解密接口
     *
     * @param encrypt 是否加密
     * @return 非对称加密接口
     */
    public AsymCrypter createAsymCrypter(boolean encrypt) throws AsymCryptException,
            CertDetachedContainerException, LoginException, DeviceException, NoCertExistException,
            InterruptedException, CertException;

    /**
     * 使用证书获取非对称加解密接口
     *
     * @param encrypt 是否加密
     * @param context 签名时弹出PIN码的Activity
     * @return 非对称加密接口
     */
    public AsymCrypter createAsymCrypter(boolean encrypt,
            Context context) throws AsymCryptException,
            CertDetachedContainerException, LoginException, DeviceException, NoCertExistException,
            InterruptedException, CertException;
    
    /**
     * 使用证书获取非对称加解密接口
     *
     * @param listener  登录结果接口
     * @return 非对称加密接口
     */
    public AsymCrypter createAsymCrypter(boolean encrypt,
            ContainerBase.LoginResultListener listener) throws AsymCryptException,
            CertDetachedContainerException, LoginException, DeviceException, NoCertExistException,
            InterruptedException, CertException;
    
    /**
     * Like extAsymEnCrypt, declares only AsymCryptException. Unlike the createAsymCrypter
     * overloads, it takes no encrypt flag, Context or listener.
     */
    public AsymCrypter createExtEnAsymCrypter() throws AsymCryptException;

    /**
     * 使用证书对明文数据签名
     *
     * @param plain 待签名数据
     * @return 签名结果
     */
    public byte[] sign(byte[] plain) throws SignException, CertDetachedContainerException,
            LoginException, DeviceException, NoCertExistException, InterruptedException,
            CertException;
    
    /**
     * 使用证书对明文数据签名
     *
     * @param signAlg 签名算法
     * @param plain 待签名数据
     * @return 签名结果
     */
    public byte[] sign(String signAlg, byte[] plain) throws SignException,
            CertDetachedContainerException, LoginException, DeviceException, NoCertExistException,
            InterruptedException, CertException;

    /**
     * 创建签名器
     *
     * @return 签名器
     */
    public Signer createSigner() throws SignException, CertDetachedContainerException,
            LoginException, DeviceException, NoCertExistException, InterruptedException,
            CertException;
    
    /**
     * Declares the same exceptions as createSigner(). signAlg names the signature algorithm, as in
     * sign(String, byte[]). For a PIN prompt or a login callback, use the overloads that take a
     * Context or a LoginResultListener.
     */
    public Signer createSigner(String signAlg) throws SignException, 
			CertDetachedContainerException, LoginException, 
			DeviceException, NoCertExistException, 
			InterruptedException, CertException;

    /**
     * 创建一个签名器
     *
     * @param signAlg 签名算法
     * @param context 签名时弹出PIN码的Activity
     * @return 签名器
     */
    public Signer createSigner(String signAlg, Context context) throws SignException,
            CertDetachedContainerException, LoginException, DeviceException, NoCertExistException,
            InterruptedException, CertException;
    
    /**
     * 创建一个签名器
     *
     * @param signAlg 签名算法
     * @param listener  登录结果接口
     * @return 签名器
     */
    public Signer createSigner(String signAlg, ContainerBase.LoginResultListener listener) throws SignException,
            CertDetachedContainerException, LoginException, DeviceException, NoCertExistException,
            InterruptedException, CertException;
    
    /**
     * 
     * @param signAlg 签名算法
     * @return 验签器
     */
    public Verifier createExtVerifier(String signAlg) throws VerifyException;

    /**
     * 签名型证书创建器
     */
    public static class Creator {
        /**
         * 签名型证书创建器
         *
         * @param context 上下文
         * @param in      Base64证书编码
         * @return 证书
         */
        public static Cert create(Context context, String in) throws CertException {
            // Any exception from the factory or from parse, including a CertException, is wrapped
            // in a new CertException. The original error is then its cause.
            Cert cert = null;
            try {
                cert = ObjectFactory.getInstance(context).createCert();
                // The object is returned only after parse succeeds. A null from createCert fails
                // here and is thrown as CertException, so callers never get null.
                cert.parse(in);
            } catch (Exception e) {
                throw new CertException(e);
            }
            return cert;
        }

        /**
         * 签名型证书创建器
         *
         * @param context 上下文
         * @param derCert Der证书编码
         * @return 证书
         */
        public static Cert create(Context context, byte[] derCert) throws CertException {
            // Same wrapping as the Base64 variant: every exception from the factory or from parse
            // reaches the caller as the cause of a new CertException.
            Cert cert = null;
            try {
                cert = ObjectFactory.getInstance(context).createCert();
                // Never returns null or an unparsed certificate.
                cert.parse(derCert);
            } catch (Exception e) {
                throw new CertException(e);
            }
            return cert;
        }

        /**
         * 签名型证书创建器
         *
         * @param context  上下文
         * @param fileCert 证书文件
         * @return 证书
         */
        public static Cert create(Context context, InputStream fileCert) throws CertException {
            // Same wrapping and non-null return as the other two variants.
            Cert cert = null;
            try {
                cert = ObjectFactory.getInstance(context).createCert();
                // fileCert is not closed here. The caller still owns the stream after both success
                // and failure.
                cert.parse(fileCert);
            } catch (Exception e) {
                throw new CertException(e);
            }
            return cert;
        }
    }

}
