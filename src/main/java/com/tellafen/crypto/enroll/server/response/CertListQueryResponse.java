package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.List;

import org.json.JSONObject;

public class CertListQueryResponse {
    private List<String> certs;
    
    public List<String> getCertList() {
        return certs;
    }

    public void setCertList(List<String> certs) {
        this.certs = certs;
    }

    /**
     * No fields are read from the JSON, so the cert list is always left null.
     */
    public static CertListQueryResponse parse(JSONObject json)
            throws ResponseDataException {
        try {
            CertListQueryResponse response = new CertListQueryResponse();
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
