/*
 * Converts the "applyData" array of a server JSON reply into ApplyData records holding column
 * names, widths and data. Every field is optional, so only a missing array or a non-object element
 * makes parsing fail. Failures are rethrown as ResponseDataException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyDataResponse {
    
    private List<ApplyData> applyDatas;

    public List<ApplyData> getApplyDatas() {
        return applyDatas;
    }

    public void setApplyDatas(List<ApplyData> applyDatas) {
        this.applyDatas = applyDatas;
    }
    
    /**
     * One record is produced for each array element, in the same order.
     */
    public static ApplyDataResponse parse(JSONObject json)throws ResponseDataException{
        try {
            ApplyDataResponse response=new ApplyDataResponse();
            List<ApplyData> datalist=new ArrayList<ApplyData>();
            JSONArray array=json.getJSONArray("applyData");
            for(int i=0;i<array.length();i++){
                JSONObject objs=array.getJSONObject(i);
                ApplyData applydata=new ApplyData();
                // Each key is checked with has, so an absent key leaves that setter uncalled and
                // the field at whatever ApplyData defaults to.
                if(objs.has("columnNameCN")){
                    applydata.setColumnNameCN(objs.getString("columnNameCN"));
                }
                if(objs.has("columnName")){
                    applydata.setColumnName(objs.getString("columnName"));
                }
                if(objs.has("columnWidths")){
                    applydata.setColumnWidths(objs.getString("columnWidths"));
                }
                if(objs.has("columnData")){
                    applydata.setColumnData(objs.getString("columnData"));
                }
                // An element with none of the four keys still adds an empty record, so the list
                // length always equals the array length.
                datalist.add(applydata);
            }
            response.setApplyDatas(datalist);
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
    
}
