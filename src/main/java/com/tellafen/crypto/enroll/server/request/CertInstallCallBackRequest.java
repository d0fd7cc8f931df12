/*
 * Reports an installation result for one application, identified by its accept number, as URL
 * query parameters built through BasicUrlParam.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * Tells the server whether the issued certificates were installed; isSuccess is "1" when they were.
 */
public class CertInstallCallBackRequest implements UrlParam {

    private String acceptNo;
    private String errorMsg;
    private String isSuccess;

    public String getAcceptNo() {
        return acceptNo;
    }

    public void setAcceptNo(String acceptNo) {
        this.acceptNo = acceptNo;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(String isSuccess) {
        this.isSuccess = isSuccess;
    }

    @Override
    public String getParam() throws UnsupportedEncodingException {
        // The three values go out in this order under the lower-case keys acceptno, errormsg and
        // issuccess. The fields are passed as set, so an unset one reaches BasicUrlParam as null.
        BasicUrlParam param = new BasicUrlParam();
        param.addParam("acceptno",this.getAcceptNo());
        param.addParam("errormsg",this.getErrorMsg());
        param.addParam("issuccess",this.getIsSuccess());
        return param.getParam();
    }
}
