/*
 * Reads the form definition a server sends for an application: the "applyForm" array is turned
 * into ApplyForm entries, and any "columnValue" array inside an entry becomes a list of
 * ColumnValue code/name pairs through parseValue. Name, Chinese name, type and null flag are
 * required; width and value list are optional and set to null when absent. Any failure, including
 * one inside parseValue, surfaces as ResponseDataException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyFormResponse {

    private List<ApplyForm> formlist;

    public List<ApplyForm> getFormlist() {
        return formlist;
    }

    public void setFormlist(List<ApplyForm> formlist) {
        this.formlist = formlist;
    }

    /**
     * Entries keep the order of the array, and one bad element aborts the whole parse.
     */
    public static ApplyFormResponse parse(JSONObject json)
            throws ResponseDataException {
        try {
            ApplyFormResponse applyform = new ApplyFormResponse();
            List<ApplyForm> formlist = new ArrayList<ApplyForm>();
            JSONArray jsonarray = json.getJSONArray("applyForm");
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobj = jsonarray.getJSONObject(i);
                ApplyForm form = new ApplyForm();
                // These getString calls throw when a key is missing, which sends control to the
                // catch below.
                form.setColumnName(jsonobj.getString("columnName"));
                form.setColumnNameCN(jsonobj.getString("columnNameCN"));
                form.setColumnType(jsonobj.getString("columnType"));
                // An absent width is set to null explicitly rather than left unset.
                if (jsonobj.has("columnWidth")) {
                    form.setColumnWidth(jsonobj.getString("columnWidth"));
                } else {
                    form.setColumnWidth(null);
                }
                // The flag is read from the JSON key "isNull" but stored through setIsNULL, kept
                // as a string.
                form.setIsNULL(jsonobj.getString("isNull"));
                // With no "columnValue" key the entry gets null, not an empty list, so readers
                // must check for null.
                if (jsonobj.has("columnValue")) {
                    List<ColumnValue> valuelist = parseValue(jsonobj
                            .getJSONArray("columnValue"));
                    form.setColumnValues(valuelist);
                } else {
                    form.setColumnValues(null);
                }
                formlist.add(form);
            }
            applyform.setFormlist(formlist);
            return applyform;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }

    /**
     * Maps each element to a ColumnValue from its required "codeId" and "codeName" keys.
     */
    private static List<ColumnValue> parseValue(JSONArray jsonarray)
            throws JSONException {
        try {
            List<ColumnValue> valuelist = new ArrayList<ColumnValue>();
            for (int i = 0; i < jsonarray.length(); i++) {
                ColumnValue value = new ColumnValue();
                JSONObject jsonobj = jsonarray.getJSONObject(i);
                value.setCodeId(jsonobj.getString("codeId"));
                value.setCodeName(jsonobj.getString("codeName"));
                valuelist.add(value);
            }
            return valuelist;
        } catch (JSONException e) {
            // The stack trace is printed here and the same exception is rethrown, so parse still
            // wraps it.
            e.printStackTrace();
            throw e;
        }
    }
}
