/*
 * Query parameters for applying a charge plan: getParam hands the accept number and plan ID to
 * BasicUrlParam, which encodes them and leaves out any null value.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

public class ApplyChargePlanRequest implements UrlParam {

    private String acceptNo;
    private String planID;

    public String getAcceptNo() {
        return acceptNo;
    }

    public void setAcceptNo(String acceptNo) {
        this.acceptNo = acceptNo;
    }

    public String getPlanID() {
        return planID;
    }

    public void setPlanID(String planID) {
        this.planID = planID;
    }

    /**
     * Yields '?acceptno=…&planid=…', with the pairs in HashMap order rather than call order.
     */
    @Override
    public String getParam() throws UnsupportedEncodingException {
        BasicUrlParam param = new BasicUrlParam();
        param.addParam("acceptno",this.getAcceptNo());
        param.addParam("planid",this.getPlanID());
        return param.getParam();
    }

}
