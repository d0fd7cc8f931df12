/*
 * Pulls the single "certStatus" string out of a server JSON reply. A missing key is reported as
 * ResponseDataException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class CertStatusQueryResponse {

    private String certStatus;

    public String getCertStatus() {
        return certStatus;
    }

    public void setCertStatus(String certStatus) {
        this.certStatus = certStatus;
    }

    /**
     * The status is kept as a raw string, with no check of its value.
     */
    public static CertStatusQueryResponse parse(JSONObject json)
            throws ResponseDataException {
        try {
            CertStatusQueryResponse response = new CertStatusQueryResponse();
            response.setCertStatus(json.getString("certStatus"));
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
