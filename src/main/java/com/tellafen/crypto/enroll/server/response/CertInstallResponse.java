/*
 * Holds the certificates a server returns for installation, along with the lrainfo value and
 * status fields. parse fills it from JSON and treats only the signing certificate as required. The
 * success and msg fields have setters but parse never assigns them.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class CertInstallResponse {

    /**
     * 加密证书
     */
    private String encryptCert;
    /**
     * 签名证书
     */
    private String signCert;
    /**
     * 下载码
     */
    private String lrainfo;
    /**
     * 是否成功
     */
    private String success;
    /**
     * 交易消息
     */
    private String msg;

    public String getEncryptCert() {
        return encryptCert;
    }

    public void setEncryptCert(String encryptCert) {
        this.encryptCert = encryptCert;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getLrainfo() {
        return lrainfo;
    }

    public void setLrainfo(String lrainfo) {
        this.lrainfo = lrainfo;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Each field is read in its own try, so one missing key does not stop the others.
     */
    public static CertInstallResponse parse(JSONObject json)
            throws ResponseDataException {
        CertInstallResponse response = new CertInstallResponse();
        try {
            // If "encryptCert" is absent the error is printed and the field stays null.
            response.setEncryptCert(json.getString("encryptCert"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A missing "lrainfo" is handled the same way and leaves the field null.
            response.setLrainfo(json.getString("lrainfo"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The object is returned only after "signCert" is read; if that key is missing the
            // whole parse fails.
            response.setSignCert(json.getString("signCert"));
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
