/*
 * Query for ServerManager.getApplyData with an accept number and a column-names string. They are
 * sent as acceptno and columnnames through BasicUrlParam, which encodes the values and leaves out
 * nulls.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

public class GetApplyDataRequest implements UrlParam {

    private String acceptNo;
    /**
     * Sent as one encoded value; it is not split or checked here.
     */
    private String columnNames;

    public String getAcceptNo() {
        return acceptNo;
    }

    public void setAcceptNo(String acceptNo) {
        this.acceptNo = acceptNo;
    }

    public String getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(String columnNames) {
        this.columnNames = columnNames;
    }

    @Override
    public String getParam() throws UnsupportedEncodingException {
        BasicUrlParam param = new BasicUrlParam();
        param.addParam("acceptno",this.getAcceptNo());
        param.addParam("columnnames",this.getColumnNames());
        return param.getParam();
    }
}
