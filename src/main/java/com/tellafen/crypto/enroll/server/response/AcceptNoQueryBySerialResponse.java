/*
 * Turns a server JSON reply into a list of AcceptInfo records, one for each element of its
 * "acceptInfo" array. All four fields of each record are required. Any parsing error becomes a
 * ResponseDataException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptNoQueryBySerialResponse {

    private List<AcceptInfo> infos;

    public List<AcceptInfo> getInfos() {
        return infos;
    }

    public void setInfos(List<AcceptInfo> infos) {
        this.infos = infos;
    }

    /**
     * Keeps array order; an empty array gives an empty list, not null.
     */
    public static AcceptNoQueryBySerialResponse parse(JSONObject json)
            throws ResponseDataException {
        try {
            AcceptNoQueryBySerialResponse response = new AcceptNoQueryBySerialResponse();
            List<AcceptInfo> infoList = new ArrayList<AcceptInfo>();
            JSONArray jsonarray = json.getJSONArray("acceptInfo");
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject acceptinfo = jsonarray.getJSONObject(i);
                AcceptInfo info = new AcceptInfo();
                info.setAcceptNo(acceptinfo.getString("acceptNo"));
                info.setUserName(acceptinfo.getString("userName"));
                info.setProjectName(acceptinfo.getString("projectName"));
                // The status is read from the all-lowercase key "certstatus".
                info.setCertStatus(acceptinfo.getString("certstatus"));
                infoList.add(info);
            }
            response.setInfos(infoList);
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
