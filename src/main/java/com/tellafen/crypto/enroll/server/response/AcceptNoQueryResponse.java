/*
 * Builds a list of AcceptInfo records from the "acceptInfo" array of a server JSON reply. It reads
 * the same four fields as the by-serial variant. Any parsing failure is reported as
 * ResponseDataException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptNoQueryResponse {

    private List<AcceptInfo> info;

    public List<AcceptInfo> getInfo() {
        return info;
    }

    public void setInfo(List<AcceptInfo> info) {
        this.info = info;
    }

    /**
     * Results keep array order, and an empty array gives an empty list.
     */
    public static AcceptNoQueryResponse parse(JSONObject json)
            throws ResponseDataException {
        try {
            AcceptNoQueryResponse response = new AcceptNoQueryResponse();
            List<AcceptInfo> infolist = new ArrayList<AcceptInfo>();
            JSONArray jsonarray = json.getJSONArray("acceptInfo");
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobj = jsonarray.getJSONObject(i);
                AcceptInfo acceptinfo = new AcceptInfo();
                acceptinfo.setAcceptNo(jsonobj.getString("acceptNo"));
                acceptinfo.setProjectName(jsonobj.getString("projectName"));
                acceptinfo.setUserName(jsonobj.getString("userName"));
                // This reply reads the status from the camel-case key "certStatus".
                acceptinfo.setCertStatus(jsonobj.getString("certStatus"));
                infolist.add(acceptinfo);
            }
            response.setInfo(infolist);
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
