package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * Looks up the applications by the serial number of a certificate issued for them.
 */
public class AcceptNoQueryBySerialRequest implements UrlParam {

    private String serialNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Sent as the single parameter serialno. The key name is part of the request format, so
     * renaming it changes what the server receives.
     */
    @Override
    public String getParam() throws UnsupportedEncodingException {
        BasicUrlParam param = new BasicUrlParam();
        param.addParam("serialno",this.getSerialNo());
        return param.getParam();
    }
}
