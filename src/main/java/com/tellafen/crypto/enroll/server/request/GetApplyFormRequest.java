/*
 * Builds the query string that names the project and the form type. Both values should be set
 * before getParam is called.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * Asks for the application form columns of a project and type.
 */
public class GetApplyFormRequest implements UrlParam {

    private String projectID;
    private String type;

    public String getProjectID() {
        return projectID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getParam() throws UnsupportedEncodingException {
        // The keys are projectid and type. Encoding is left to BasicUrlParam, which may throw
        // UnsupportedEncodingException.
        BasicUrlParam param = new BasicUrlParam();
        param.addParam("projectid",this.getProjectID());
        param.addParam("type",this.getType());
        return param.getParam();
    }
}
