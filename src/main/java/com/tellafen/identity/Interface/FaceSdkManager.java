/*
 * Sends a face comparison request to the configured interface endpoint and returns the decrypted
 * JSON reply, or null. The caller's request object carries its own app ID and MAC key, which are
 * taken out before the remaining fields are URL-encoded, DES-encrypted with a fixed key string and
 * signed with an HMAC over the ciphertext. The POST runs on a worker thread that the caller joins,
 * so the call blocks until the reply has been handled. The worker reports back only through a
 * static field that is cleared before each request and read after the join.
 */
package com.tellafen.identity.Interface;

import android.content.Context;

import com.tellafen.identity.R;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;
import com.tellafen.identity.util.SHA256;

import java.net.URLDecoder;

import org.json.JSONObject;

public class FaceSdkManager {
    private Context context = null;

    public FaceSdkManager(Context context) {
        this.context = context;
    }

    /**
     * Static, so it is shared by every instance; the worker writes it and the caller reads it only
     * after join returns.
     */
    private static JSONObject datajson1;

    public JSONObject getFaceSdkCompareResult(JSONObject reqdata) throws Exception {


        String appId = reqdata.getString("interface_appID");
        String interface_appMacKey = reqdata.getString("interface_appMacKey");
        // Both removals change the caller's object, so the credentials are left out of the
        // encrypted payload.
        reqdata.remove("interface_appID");
        reqdata.remove("interface_appMacKey");
        String data = HttpUtil.json_urlencode(reqdata);



        String iso = "aGViY2E=";
        String cs = DES.encrypt(data, iso);
        // 构造请求参数

        final JSONObject jsonreq = new JSONObject();
        jsonreq.put("data", cs);
        jsonreq.put("appId", appId);
        jsonreq.put("interfaceCode", "0003");
        jsonreq.put("codeType", "SHA256");
        // The MAC is computed over the ciphertext and lower-cased, the same way the reply is
        // checked below.
        jsonreq.put("macValue", SHA256.getHmacMd5Str(interface_appMacKey, cs).toLowerCase());

        // 格式成要求的格式并编码
        final String reqjson = HttpUtil.json_urlencode(jsonreq);

        final String interface_url_base=context.getResources().getString(R.string.interface_url_base);
        // 清空上次请求的结果
        datajson1 = null;
        Thread hread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String i = HttpUtil.httpPost(interface_url_base, reqjson);

                    // The literal replies "1" and "2" become error objects whose success field
                    // repeats the code; any other reply is parsed as a signed JSON envelope.
                    if (i.equals("1")) {
                        datajson1 = new JSONObject();
                        datajson1.put("success", "1");
                        datajson1.put("message", "接口对接失败，请重新认证");
                    } else if (i.equals("2")) {
                        datajson1 = new JSONObject();
                        datajson1.put("success", "2");
                        datajson1.put("message", "与服务器连接失败，请检查网络是否连接");
                    } else {
                        JSONObject datajson = new JSONObject(i);
                        String macValue = SHA256.getHmacMd5Str(interface_appMacKey, datajson.getString("data")).toLowerCase();

                        // On a MAC mismatch, or any exception while parsing or decrypting, the
                        // result stays null and the method returns null.
                        if (macValue.equals(datajson.getString("macValue"))) {
                            String utf = DES.decrypt(datajson.getString("data"), iso);
                            String de = URLDecoder.decode(utf, "utf-8");
                            datajson1 = new JSONObject(de);

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        hread.start();
        // Joining here makes the method synchronous even though the request runs on another
        // thread.
        hread.join();
        if (datajson1 == null) {
            return null;
        } else {
            return datajson1;
        }
    }
}
