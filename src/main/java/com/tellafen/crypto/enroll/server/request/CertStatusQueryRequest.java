/*
 * Single-field query for ServerManager.getCertStatus: getParam yields '?acceptno=' plus the
 * encoded accept number, or an empty string when it is null.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

public class CertStatusQueryRequest implements UrlParam {

    private String acceptNo;

    public String getAcceptNo() {
        return acceptNo;
    }

    public void setAcceptNo(String acceptNo) {
        this.acceptNo = acceptNo;
    }

    @Override
    public String getParam() throws UnsupportedEncodingException {
        BasicUrlParam param = new BasicUrlParam();
        param.addParam("acceptno",this.getAcceptNo());
        return param.getParam();
    }
}
