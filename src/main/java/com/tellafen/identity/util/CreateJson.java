/*
 * Builds signed request bodies. createReqJson takes a MAC over the content object's values joined
 * in sorted-key order, then wraps globalInfo, content and that MAC, and URL-encodes each value.
 * The digest routine is picked by globalInfo's codeType, using SHA256 or SM3Digest. The MAC is
 * therefore computed on the values before URL encoding.
 */
package com.tellafen.identity.util;

import com.tellafen.identity.config.HbTxConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateJson {
    /**
     * globalInfo must contain codeType, since getString throws JSONException when the key is
     * absent; globalInfo itself is not part of the signed string.
     */
    public static JSONObject createReqJson(JSONObject globalInfo, JSONObject content, String secretKey) throws Exception {
        JSONObject json = new JSONObject();
        String mackey = "";
        String codeType = globalInfo.getString("codeType");
        mackey = createRetuenMacValue(content, codeType, secretKey);
        json.put("globalInfo", globalInfo);
        json.put("content", content);
        json.put("macValue", mackey);
        // Encoding comes last, so the MAC stays taken over the unencoded content values.
        return json_urlencode(json);
    }

    /**
     * 把所有键排序，并按键的顺序把对应的值直接拼接成字符串
     * @param json
     * @return
     * @throws Exception
     */
    public static String createLinkString(JSONObject json) throws Exception {
        // Keys are copied into a list because JSONObject does not iterate in sorted order.
        // Collections.sort then applies String natural order, so {"b":"2","a":"1","A":"x"} gives
        // keys A, a, b and the result "x12". Keys themselves are dropped and values are joined
        // with no separator.
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext())
        keys.add(iterator.next().toString());
        Collections.sort(keys);
        String linkStr = "";
        for (int i = 0; i < keys.size(); i++) {
            String value = json.getString(keys.get(i));
            if(value != null)
            linkStr += value ;
        }
        return linkStr;

    }

    /**
     * 按照键的ASCII码顺序排序，拼接值后生成mackey
     * @param json
     * @return
     * @throws Exception
     */
    public static String createRetuenMacValue(JSONObject json, String codeType,String secretKey) throws Exception {
        // Repeats createLinkString's sorted, separator-free join before digesting, so its input
        // string matches what createLinkString returns for the same object.
        String mackey = "";
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext())
            keys.add(iterator.next().toString());
        Collections.sort(keys);
        String linkStr = "";
        for (int i = 0; i < keys.size(); i++) {
            String value = json.getString(keys.get(i));
            if(value != null)
                linkStr += value;
        }
        // codeType must be non-null. Only an exact, case-sensitive "SHA256" passes secretKey to
        // SHA256.getHmacMd5Str; the SM3Digest branch takes no key. A codeType matching neither
        // branch returns mackey as first assigned.
        if (codeType.equals("SHA256")) {
            mackey = SHA256.getHmacMd5Str(secretKey, linkStr);
        } else if (codeType.equals("")) {
            mackey = SM3Digest.getMacValue(linkStr);
        }
        return mackey;
    }

    /**
     * 按照“参数=参数值”的模式用“&”字符拼接后生成mackey
     * @param json
     * @return
     * @throws Exception
     */
    public static String createRetuenMacValue1(JSONObject json, String codeType,String secretKey) throws Exception {
        // Unlike createRetuenMacValue, keys stay in the signed string as key=value pairs in sorted
        // key order, joined by "&", so {"b":"2","a":"1"} becomes "a=1&b=2".
        String mackey = "";
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext())
            keys.add(iterator.next().toString());
        Collections.sort(keys);
        String linkStr = "";
        String key = "";
        for (int i = 0; i < keys.size(); i++) {
            String value = null;
            key = keys.get(i);
            if (key.equals("")) {
                value = URLEncoder.encode(json.getString(key),HbTxConfig.inputCharset);
            }else {
                // The cast requires each value to already be a String; any other type throws
                // ClassCastException.
                value = (String)json.get(key);
            }
            // The last pair is written without "&", so the string never ends with a separator.
            if (i == keys.size() - 1) {
                linkStr += key + "=" + value;
            } else {
                linkStr += key + "=" + value + "&";
            }
        }
        if (codeType.equals("SHA256")) {
            mackey = SHA256.getHmacMd5Str(secretKey, linkStr);
        } else if (codeType.equals("")) {
            mackey = SM3Digest.getMacValue(linkStr);
        }
        return mackey;
    }

    /**
     * 把json中的值按utf-8进行URL编码
     * @param json
     * @throws UnsupportedEncodingException
     * @throws JSONException
     */
    public static JSONObject json_urlencode(JSONObject json)
            throws UnsupportedEncodingException, JSONException {
        // A null input yields an empty object instead of an exception.
        JSONObject result = new JSONObject();
        if(json == null){
            return result;
        }
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext())
            keys.add(iterator.next().toString());
        // Keys keep JSONObject's own iteration order here; no sorting is needed because the MAC
        // was already computed.
        for (int i = 0; i < keys.size(); i++) {
            String value = null;
            // Only globalInfo and content are unpacked, and only one level deep. Their values are
            // stringified and then encoded, so a deeper object becomes one encoded JSON text. A
            // non-object under either key makes getJSONObject throw.
            if (keys.get(i).equals("globalInfo") || keys.get(i).equals("content")) {
                JSONObject result1 = new JSONObject();
                JSONObject json1 = json.getJSONObject(keys.get(i));
                if(json1 == null){
                    return result1;
                }
                ArrayList<String> keys1 = new ArrayList<String>();
                Iterator<String> iterator1 = json1.keys();
                while (iterator1.hasNext())
                    keys1.add(iterator1.next().toString());

                for (int j = 0; j < keys1.size(); j++) {
                    value = json1.getString(keys1.get(j).toString());
                    // URLEncoder does form encoding, so a value "a b&c" becomes "a+b%26c".
                    value = URLEncoder.encode(value, "utf-8");
                    result1.put(keys1.get(j), value);
                }
                result.put(keys.get(i), result1);
            } else {
                // Top-level values such as macValue are encoded the same way as nested ones.
                value = json.getString(keys.get(i).toString());
                value = URLEncoder.encode(value, "utf-8");
                result.put(keys.get(i), value);
            }
        }

        return result;
    }
}
