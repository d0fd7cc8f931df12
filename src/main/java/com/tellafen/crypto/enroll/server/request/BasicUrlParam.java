/*
 * Collects key/value pairs in a HashMap and renders them as a URL query string; int, long and
 * boolean values are stored in their string forms.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BasicUrlParam implements UrlParam {

    /**
     * Being a HashMap, a repeated key keeps its last value, and output order is not insertion
     * order.
     */
    private Map<String,String> params;

    public BasicUrlParam(){
        params = new HashMap<>();
    }

    public void addParam(String key,String value){
        params.put(key,value);
    }

    public void addParam(String key,int value){
        params.put(key, Integer.toString(value));
    }

    public void addParam(String key,long value){
        params.put(key,Long.toString(value));
    }

    public void addParam(String key,boolean value){
        params.put(key,Boolean.toString(value));
    }

    @Override
    public String getParam() throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (String key : params.keySet()){
            if(builder.length() != 0)
                builder.append("&");
            // Null values are left out of the query.
            if (params.get(key) == null)
                continue;
            builder.append(key + "=" + URLEncoder.encode(params.get(key)));
        }
        // With nothing added, the result is empty, so no '?' is appended to the URL.
        if (builder.length() == 0)
            return "";
        // The leading '?' lets callers append the result straight after the endpoint path.
        return "?" + builder.toString().replace("+","%2B").replace("\n","");
    }

}
