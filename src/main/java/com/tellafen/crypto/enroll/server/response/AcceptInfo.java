/*
 * Holds the accept number, the applicant's user name, the project name and the certificate status
 * as strings, with no conversion or checks, so callers interpret the values themselves.
 */
package com.tellafen.crypto.enroll.server.response;

/**
 * One application found by an accept number query.
 */
public class AcceptInfo {

    private String acceptNo;
    private String userName;
    private String projectName;
    /**
     * Kept as the raw string; no mapping to a typed status is made here.
     */
    private String certStatus;

    public String getAcceptNo() {
        return acceptNo;
    }

    public void setAcceptNo(String acceptNo) {
        this.acceptNo = acceptNo;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getCertStatus() {
        return certStatus;
    }

    public void setCertStatus(String certStatus) {
        this.certStatus = certStatus;
    }
}
