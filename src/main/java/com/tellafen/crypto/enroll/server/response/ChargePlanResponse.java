/*
 * Parses a charge plan reply whose string "type" decides its shape. When type is "0" the
 * "planInfo" array becomes a list of PlanInfo entries. For any other type only the integer
 * "lisenceNum" is read. The field that is not used stays at its default value: null for the list,
 * 0 for the count.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargePlanResponse {

    /**
     * Holds the raw type string that chose which fields were filled.
     */
    private String type;
    
    private List<PlanInfo> planInfo;
    
    /**
     * Set only when type is not "0"; otherwise it keeps its default 0.
     */
    private  int lisenceNum;
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<PlanInfo> getPlanInfo() {
        return planInfo;
    }

    public void setPlanInfo(List<PlanInfo> planInfo) {
        this.planInfo = planInfo;
    }

    public int getLisenceNum() {
        return lisenceNum;
    }

    public void setLisenceNum(int lisenceNum) {
        this.lisenceNum = lisenceNum;
    }

    /**
     * A missing "type" key throws before any branch is taken.
     */
    public static ChargePlanResponse parse(JSONObject json) throws ResponseDataException{
        ChargePlanResponse response=new ChargePlanResponse();
        try{
            response.setType(json.getString("type"));
            // Example: {"type":"0","planInfo":[...]} fills planInfo, while
            // {"type":"1","lisenceNum":5} sets lisenceNum to 5 and leaves planInfo null.
            if (response.getType().equals("0")) {
                List<PlanInfo> list = parseValue(json.getJSONArray("planInfo"));
                response.setPlanInfo(list);
            } else {
                // getInt throws when "lisenceNum" is missing or not numeric, which fails the whole
                // parse.
                response.setLisenceNum(json.getInt("lisenceNum"));
            }
            return response;
        }catch(Exception e){
            throw new ResponseDataException(e.getMessage());
        }
    }
    
    /**
     * 解析计费方案
     * @param jsonarray
     * @return
     * @throws JSONException
     */
    private static List<PlanInfo> parseValue(JSONArray jsonarray)
            throws JSONException {
        try {
            List<PlanInfo> valuelist = new ArrayList<PlanInfo>();
            for (int i = 0; i < jsonarray.length(); i++) {
                PlanInfo value = new PlanInfo();
                JSONObject jsonobj = jsonarray.getJSONObject(i);
                value.setPlanID(jsonobj.getString("planID"));
                value.setPlanName(jsonobj.getString("planName"));
                value.setCharges(jsonobj.getString("charges"));
                value.setValidTime(jsonobj.getString("validTime"));
                value.setValidTimeUnit(jsonobj.getString("validTimeUnit"));
                valuelist.add(value);
            }
            return valuelist;
        } catch (JSONException e) {
            throw e;
        }
    }

}
