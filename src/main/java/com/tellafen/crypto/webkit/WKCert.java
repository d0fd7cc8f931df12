/*
 * Wraps one certificate so that a WebView page can call it through the JavaScript bridge. Queries
 * go straight to the certificate. Signing, private-key decryption and login go through its
 * container, and a missing container is reported as a fixed error. Public-key encryption and
 * signature checks use the certificate alone. Most methods catch exceptions, pass the message to
 * the shared manager's setError and return "" or false, so a blank or false result may mean
 * failure. Text is converted with GBK and binary data travels as Base64.
 */
package com.tellafen.crypto.webkit;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Verifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

public class WKCert  {
    /**
     * Set only by the constructor.
     */
    private Cert cert;
    /**
     * Collects error messages from failing calls and is passed on to each WKDevice that getDevice
     * creates.
     */
    private WKCertManager manager;

    public WKCert(WKCertManager m,Cert cert) {
        manager = m;
        this.cert = cert;
    }

    /**
     * Has no JavaScript annotation and is package-private; VerifyByIssuer uses it to reach the
     * issuer's underlying certificate.
     */
    Cert getCert() {
        return cert;
    }

    /**
     * 获取base64编码的证书
     */

    @JavascriptInterface
    public String getCertB64() {
        try {
            // On failure, the page receives "" and the message is recorded on the manager.
            return cert.getCertB64();
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        return "";
    }

    /**
     * 是否签名证书
     * @return true 是，false 否
     */
    @JavascriptInterface
    public boolean isSignCert() {
        return cert.isSignCert();
    }

    /**
     * 是否加密证书
     * @return true 是，false 否
     */
    @JavascriptInterface
    public boolean isEncryptCert() {
        return cert.isEncryptCert();
    }

    /**
     * 是否为 RSA 证书
     * @return true 是，false 否
     */
    @JavascriptInterface
    public boolean isRSACert() {
        return cert.isRSACert();
    }

    /**
     * 是否为 SM2 证书
     * @return true 是，false 否
     */

    @JavascriptInterface
    public boolean isSM2Cert() {
        return cert.isSM2Cert();
    }
    /**
     * 证书版本号
     */
    @JavascriptInterface
    public int getVersion() {
        return cert.getVersion();
    }

    /**
     * 证书有效期开始时间
     */
    @JavascriptInterface
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    /**
     * 证书有效期结束时间
     */
    @JavascriptInterface
    public Date getNotAfter() {
        return cert.getNotAfter();
    }
    /**
     * 证书序列号(10进制)
     */
    @JavascriptInterface
    public String getSerialNumber() {
        // The serial number is a BigInteger; for a serial of 255 this returns "255".
        return cert.getSerialNumber().toString(10);
    }

    /**
     * 证书序列号(16进制)
     */
    @JavascriptInterface
    public String getSerialNumberHex() {
        // For the same serial of 255 this returns "ff": lowercase, with no prefix and no leading
        // zeros.
        return cert.getSerialNumber().toString(16);
    }

    /**
     * 主题项，具体内容与证书格式有关
     */
    @JavascriptInterface
    public String getSubject() {
        return cert.getSubject();
    }

    /**
     * 获取特定主题项，code 可以是整数或名称
     */
    @JavascriptInterface
    public String getSubjectItem(String code,String indexStr) {
        int index;
        try {
            // A bad index such as "abc" records the parse error and returns "" before the code is
            // looked at.
            index = Integer.parseInt(indexStr);
        } catch (Exception e) {
            manager.setError(e.getMessage());
            return "";
        }

        try {
            // A code of "3" is tried as a numeric item; "CN" fails parseInt and is retried as a
            // name. Any exception from the numeric lookup also falls through to the name lookup,
            // and an exception there is not caught.
            return cert.getSubjectItem(Integer.parseInt(code), index);
        } catch (Exception e) {
            // not integer
            return cert.getSubjectItem(code, index);
        }
    }

    /**
     * 颁发者项，具体内容与证书格式有关
     */
    @JavascriptInterface
    public String getIssuer() {
        return cert.getIssuer();
    }

    /**
     * 获取特定颁发者项，code 可以是整数或名称
     */
    @JavascriptInterface
    public String getIssuerItem(String code,String indexStr) {
        int index;
        try {
            index = Integer.parseInt(indexStr);
        } catch (Exception e) {
            manager.setError(e.getMessage());
            return "";
        }

        try {
            // Same numeric-then-name dispatch as getSubjectItem.
            return cert.getIssuerItem(Integer.parseInt(code), index);
        } catch (Exception e) {
            // not integer
            return cert.getIssuerItem(code, index);
        }
    }

    /**
     * 获取与签名证书相同策略的加密证书主题项
     */
    @JavascriptInterface
    public String getSubjectSameWithSignCtrl() {
        return cert.getSubjectSameWithSignCtrl();
    }

    /**
     * 获取与签名证书相同策略的加密证书颁发者项
     */
    @JavascriptInterface
    public String getIssuerSameWithSignCtrl(){
        return cert.getIssuerSameWithSignCtrl();
    }

    /**
     * 获取证书所在设备
     * @return 没有对应容器时返回 null
     */

    @JavascriptInterface
    public WKDevice getDevice() {
        Container con = cert.getContainer();
        // Returns null to the script without recording an error, unlike the signing methods.
        if(con ==null) return null;
        // Creates a new wrapper on every call, each sharing this manager.
        return new WKDevice(manager,con.getDevice());
    }

    /**
     * 获取base64编码的公钥
     */
    @JavascriptInterface
    public String getPubKeyB64() {
        return cert.getPubKeyB64();
    }

    /**
     * base64 编码签名文本
     * @param text 要签名的文本
     * @param signAlg 签名算法
     */
    @JavascriptInterface
    public String signText(String text, String signAlg) {
        try {
            Container container = cert.getContainer();
            if (container != null) {
                // The signature covers the GBK bytes of the text, so a verifier must encode the
                // text the same way, as verifySignatureText does.
                return container.createSigner(signAlg).signB64(text.getBytes("gbk"));
            } else {
                setNotContainerError();
                return "";
            }

        } catch (Exception e) {
            manager.setError(e.getMessage());
            return "";
        }
    }

    /**
     * base64 签名数据
     * @param bufBase64 base64 编码要签名数据
     * @param signAlg 签名算法
     */

    @JavascriptInterface
    public String signB64(String bufBase64,String signAlg) {
        try {
            Container container = cert.getContainer();
            if (container != null) {
                // Malformed Base64 throws IllegalArgumentException, which the catch below turns
                // into an error and "".
                return container.createSigner(signAlg).signB64(Base64.decode(bufBase64, Base64.DEFAULT));
            } else {
                setNotContainerError();
                return "";
            }
        } catch (Exception e) {
            manager.setError(e.getMessage());
            return "";
        }
    }

    /**
     * Shared by every container-based method, so the page sees one consistent message when the
     * certificate has no container.
     */
    void setNotContainerError() {
        manager.setError("没有对应的容器");
    }

    /**
     * base64 签名文件
     * @param path 文件路径
     * @param signAlg 签名算法
     */
    @JavascriptInterface
    public  String signFile(String path, String signAlg){
        try {
            Container container = cert.getContainer();
            if (container != null) {
                // The signer reads the file at this path itself; I/O failures surface through the
                // catch as error messages.
                return  container.createSigner(signAlg).signFileB64(path);
            } else {
                setNotContainerError();
                return "";
            }
        } catch (Exception e) {
            manager.setError(e.getMessage());
            return "";
        }
    }

    /**
     * 验证证书
     * @param certIssuer 颁发此证书的证书
     */
    @JavascriptInterface
    public boolean VerifyByIssuer(WKCert certIssuer){
        // There is no exception handling here, so anything thrown by verify, or by a null issuer,
        // reaches the caller.
        return cert.verify(certIssuer.getCert());
    }

    /**
     * 用PIN登录设备
     * @param pin
     */
    @JavascriptInterface
    public void login(String pin) {
        try {
            Container container = cert.getContainer();
            if (container != null) {
                // The PIN logs in the device that holds the container, not the container alone.
                container.getDevice().login(pin);
            } else {
                setNotContainerError();
            }
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
    }

    /**
     * 使用UI登录设备
     */
    @JavascriptInterface
    public void uiLogin() {
        try {
            Container container = cert.getContainer();
            if (container != null) {
                // Container-level login with no PIN passed in, unlike login(pin).
                container.login();
            } else {
                setNotContainerError();
            }
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
    }

    /**
     * 登出设备
     */
    @JavascriptInterface
    public void logout() {
        Container container = cert.getContainer();
        if (container != null) {
            // There is no try block, so exceptions from logout reach the caller.
            container.getDevice().logout();
        } else {
            setNotContainerError();
        }
    }

    /**
     * 检查是否已登录设备
     */
    @JavascriptInterface
    public boolean isLogined() {
        Container container = cert.getContainer();
        if (container != null) {
            // False means either not logged in or no container; only the latter records an error.
            return container.getDevice().isLogined();
        }
        setNotContainerError();
        return false;
    }


    /**
     * 使用加密证书公钥加密
     * @param bufBase64 要加密的base64编码
     */
    @JavascriptInterface
    public String encryptB64(String bufBase64) {
        try {
            // Needs no container or login, since only the certificate's public key is used; input
            // and output are single-line Base64.
            byte[] buf = cert.extAsymEnCrypt(Base64.decode(bufBase64, Base64.NO_WRAP));
            return Base64.encodeToString(buf,Base64.NO_WRAP);
        } catch (Exception e) {
            manager.setError(e.getMessage());
            return "";
        }
    }

    /**
     * 使用加密证书对应的私钥解密
     * @param bufBase64 base64编码的待解密数据
     */
    @JavascriptInterface
    public String decryptB64(String bufBase64) {
        Container container = cert.getContainer();
        if (container != null) {
            try {
                // Input is decoded with NO_WRAP and the result is re-encoded the same way,
                // mirroring encryptB64.
                byte[] buf = container.createAsymCrypter(false).crypt(Base64.decode(bufBase64, Base64.NO_WRAP));
                return Base64.encodeToString(buf,Base64.NO_WRAP);
            } catch (Exception e) {
                manager.setError(e.getMessage());
                return "";
            }
        }
        setNotContainerError();
        return "";
    }

    /**
     * 使用证书公钥加密 gbk 编码文本
     * @param  txt 待加密文本
     */
    @JavascriptInterface
    public String encryptText(String txt) {
        try {
            byte[] buf = cert.extAsymEnCrypt(txt.getBytes("gbk"));
            return Base64.encodeToString(buf,Base64.NO_WRAP);
        } catch (Exception e) {
            manager.setError(e.getMessage());
            return "";
        }
    }

    /**
     * 使用证书私钥解密 base64 编码的数据得到 gbk 编码的文本
     * @param  bufBase64 base64 编码的待解密数据
     */
    @JavascriptInterface
    public String decryptText(String bufBase64) {
        Container container = cert.getContainer();
        if (container != null) {
            try {
                byte[] buf = container.createAsymCrypter(false).crypt(Base64.decode(bufBase64, Base64.DEFAULT));

                // Bytes that aren't valid GBK become replacement characters rather than an error.
                return new String(buf,"gbk");
            } catch (Exception e) {
                manager.setError(e.getMessage());
                return "";
            }
        }
        setNotContainerError();
        return "";
    }

    /**
     * 验证对 gbk 编码的文本的签名
     * @param  txt 被签名文本
     * @param   signatureBase64  base64 编码签名
     * @param signAlg 签名算法
     */
    @JavascriptInterface
    public boolean verifySignatureText(String txt, String signatureBase64, String signAlg){
        try {
            byte[] buf = txt.getBytes("gbk");
            Verifier verifier = cert.createExtVerifier(signAlg);
            // The whole buffer goes in one update, and verifyFinal must follow it.
            verifier.verifyUpdate(buf, 0, buf.length);
            return verifier.verifyFinal(Base64.decode(signatureBase64, Base64.DEFAULT));
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        return false;
    }

    /**
     * 验证将数据签名
     * @param  bufBase64 base64 编码数据
     * @param   signatureBase64  base64 编码签名
     * @param signAlg 签名算法
     */
    @JavascriptInterface
    public boolean verifySignatureB64(String bufBase64, String signatureBase64, String signAlg){
        try {
            byte[] buf = Base64.decode(bufBase64, Base64.DEFAULT);
            Verifier verifier = cert.createExtVerifier(signAlg);
            verifier.verifyUpdate(buf, 0, buf.length);
            // Same update-then-final sequence as verifySignatureText, but on raw decoded bytes
            // instead of GBK text.
            return verifier.verifyFinal(Base64.decode(signatureBase64, Base64.DEFAULT));
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        return false;
    }

    /**
     * 验证将文件签名
     * @param filePath 文件路径
     * @param   signatureBase64  base64 编码签名
     * @param signAlg 签名算法
     */
    @JavascriptInterface
    public boolean verifySignatureFile(String filePath, String signatureBase64, String signAlg){
        try {
            Verifier verifier = cert.createExtVerifier(signAlg);
            InputStream input = new FileInputStream(new File(filePath));
            try {
                // Reading in 4096-byte chunks keeps memory use flat whatever the file size.
                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                while ((bytesRead = input.read(buffer)) > 0) {
                    verifier.verifyUpdate(buffer, 0, bytesRead);
                }
            } finally {
                // The finally block closes the file even when verifyUpdate throws.
                input.close();
            }
            // The signature is checked only after every chunk of the file has been fed in.
            return verifier.verifyFinal(Base64.decode(signatureBase64, Base64.DEFAULT));
        } catch (Exception e) {
            manager.setError(e.getMessage());
        }
        // False without a recorded error means the signature didn't match; false with an error
        // means the check never finished.
        return  false;
    }
}
