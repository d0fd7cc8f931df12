/*
 * Reads the "certList" array of a server JSON reply into an ordered list of strings. Any failure
 * is turned into ResponseDataException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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
     * An empty array yields an empty list, while a missing "certList" key throws.
     */
    public static CertListQueryResponse parse(JSONObject json)
            throws ResponseDataException {
        try {
            CertListQueryResponse response = new CertListQueryResponse();
            List<String> certs = new ArrayList<String>();
            JSONArray jsonarray = json.getJSONArray("certList");
            for (int i = 0; i < jsonarray.length(); i++) {
                // Each array entry is read by index with getString, so the list matches the array
                // order.
                certs.add(jsonarray.getString(i));
            }
            response.setCertList(certs);
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
