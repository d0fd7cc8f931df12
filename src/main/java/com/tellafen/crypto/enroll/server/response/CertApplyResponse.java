/*
 * Turns the server's JSON answer to a certificate application into a typed object holding the
 * accept number.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class CertApplyResponse {

    private String acceptNo;

    public String getAcceptNo() {
        return acceptNo;
    }

    public void setAcceptNo(String acceptNo) {
        this.acceptNo = acceptNo;
    }

    /**
     * acceptNo, the number the server gave the application, is required.
     */
    public static CertApplyResponse parse(JSONObject json) throws ResponseDataException {
        // Any failure, such as a missing acceptNo key, is rethrown as ResponseDataException with
        // the original message, so callers see only that one type.
        try {
            CertApplyResponse response = new CertApplyResponse();
            response.setAcceptNo(json.getString("acceptNo"));
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
