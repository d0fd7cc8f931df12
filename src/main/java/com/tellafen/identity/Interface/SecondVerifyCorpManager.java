/*
 * Sends a request with interface code 30001 and returns the verified JSON reply, or null. The app
 * ID and MAC key come in as arguments. The configured endpoint picks the mode: if the base URL
 * ends with "interfaces", the data goes out as plain JSON text and the reply is only URL-decoded;
 * otherwise both directions are DES-encrypted with a fixed key string. The worker thread writes a
 * static result field, and the caller reads it after join.
 */
package com.tellafen.identity.Interface;

import android.content.Context;

import com.tellafen.identity.R;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;

import org.json.JSONObject;

public class SecondVerifyCorpManager {
    private Context context = null;

    public SecondVerifyCorpManager(Context context) {
        this.context = context;
    }

    private static JSONObject datajson1;

    public JSONObject getSecondVerifyCorpResult(JSONObject reqdata, String finalMackey, String appId) throws Exception {
        final String interface_url_base=context.getResources().getString(R.string.interface_url_base);
        String cs="";
        // The same suffix test is repeated on the reply, so both directions use one mode; changing
        // only one test breaks decoding.
        if (interface_url_base.endsWith("interfaces")) {
            cs=reqdata.toString();
        }
        else {
            String iso = "aGViY2E=";
            cs = DES.encrypt(HttpUtil.json_urlencode(reqdata), iso);
        }
        // 构造请求参数

        final  JSONObject jsonreq = new JSONObject();
        jsonreq.put("data", cs);
        jsonreq.put("appId", appId);
        jsonreq.put("interfaceCode", "30001");
        jsonreq.put("codeType", "SHA256");
        // In plain mode the MAC signs the raw JSON text itself.
        jsonreq.put("macValue", SHA256.getHmacMd5Str(finalMackey, cs).toLowerCase());


        // 格式成要求的格式并编码
        final String reqjson = HttpUtil.json_urlencode(jsonreq);

        // 清空上次请求的结果
        datajson1 = null;
        Thread hread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String i = HttpUtil.httpPost(interface_url_base, reqjson);
                    // A reply that is not a JSON object, or lacks data or macValue, throws inside
                    // the worker, so the method returns null.
                    JSONObject datajson = new JSONObject(i);

                    String macValue = datajson.getString("macValue");
                    String mac = SHA256.getHmacMd5Str(finalMackey, datajson.getString("data")).toLowerCase();
                    if (mac.equals(macValue)) {
                        String de ="";
                        if (interface_url_base.endsWith("interfaces")) {
                            de = URLDecoder.decode(datajson.getString("data"), "utf-8");
                        }
                        else {
                            String iso = "aGViY2E=";
                            String utf = DES.decrypt(datajson.getString("data"), iso);
                            de = URLDecoder.decode(utf, "utf-8");
                        }
                        datajson1 = new JSONObject(de);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        hread.start();
        hread.join();
        // Both branches return the same field, so the result is null unless a reply passed the MAC
        // check.
        if (datajson1 != null) {
            return datajson1;
        } else {
            return datajson1;
        }



    }
}
