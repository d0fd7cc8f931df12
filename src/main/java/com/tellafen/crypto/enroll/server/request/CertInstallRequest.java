/*
 * Gathers the six values ServerManager.certInstall sends as a query string: accept number, check
 * code, certificate type, key type, signature algorithm and certificate request. getParam maps
 * each to a lowercase key through BasicUrlParam, which URL-encodes the values and leaves out
 * nulls.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

public class CertInstallRequest implements UrlParam {

    private String acceptNo;
    private String checkCode;
    private String certType;
    private String keyType;
    private String signAlgorithm;
    /**
     * Placed in the URL like the other fields, so its encoded length adds directly to the request
     * URL.
     */
    private String certReq;

    public String getAcceptNo() {
        return acceptNo;
    }

    public void setAcceptNo(String acceptNo) {
        this.acceptNo = acceptNo;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getCertType() {
        return certType;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public String getSignAlgorithm() {
        return signAlgorithm;
    }

    public void setSignAlgorithm(String signAlgorithm) {
        this.signAlgorithm = signAlgorithm;
    }

    public String getCertReq() {
        return certReq;
    }

    public void setCertReq(String certReq) {
        this.certReq = certReq;
    }

    /**
     * Key order in the query follows HashMap iteration, not the order of these calls; for example,
     * if only acceptno and checkcode are set, the result has just those two pairs.
     */
    @Override
    public String getParam() throws UnsupportedEncodingException {
        BasicUrlParam param = new BasicUrlParam();
        param.addParam("acceptno",this.getAcceptNo());
        param.addParam("checkcode",this.getCheckCode());
        param.addParam("certtype",this.getCertType());
        param.addParam("keytype",this.getKeyType());
        param.addParam("signalgorithm",this.getSignAlgorithm());
        param.addParam("certreq",this.getCertReq());
        return param.getParam();
    }
}
