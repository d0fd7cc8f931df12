package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * Asks for the certificates issued to a full name (the certcn of the applications).
 */
public class CertListQueryRequest implements UrlParam {

    private String fullName;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Sent as the single parameter fullname. It has to match the certcn the applications were made
     * with.
     */
    @Override
    public String getParam() throws UnsupportedEncodingException {
        BasicUrlParam param = new BasicUrlParam();
        param.addParam("fullname",this.getFullName());
        return param.getParam();
    }
}
