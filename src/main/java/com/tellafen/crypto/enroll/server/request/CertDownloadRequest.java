/*
 * Carries an accept number and a check code and renders them as the acceptno and checkcode query
 * parameters for ServerManager.certDownload; null fields are left out.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

public class CertDownloadRequest implements UrlParam {

    private String acceptNo;
    private String checkCode;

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

    /**
     * Uses a fresh BasicUrlParam on each call, so the current field values are read every time.
     */
    @Override
    public String getParam() throws UnsupportedEncodingException {
        BasicUrlParam param = new BasicUrlParam();
        param.addParam("acceptno",this.getAcceptNo());
        param.addParam("checkcode",this.getCheckCode());
        return param.getParam();
    }
}
