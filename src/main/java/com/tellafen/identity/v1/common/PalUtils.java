/*
 * Builds and checks the signed request and response envelopes exchanged with a remote identity
 * service, plus small toast, emptiness and time helpers. getRequestMap stamps a JSON payload with
 * the current time and URL-encodes it. It DES-encrypts the result with the sign key when asked,
 * then signs it with md5(data + signKey). getResponseJson runs the reverse path: it checks the
 * status and recomputes the signature over the received data. It then decrypts when the encrypt
 * flag is "1", URL-decodes, and rejects payloads whose timeStamp is 60 seconds or more from the
 * device clock.
 */
package com.tellafen.identity.v1.common;

import android.content.Context;
import android.widget.Toast;

import com.tellafen.identity.util.DES;
import com.tellafen.identity.v1.model.IdentityException;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PalUtils {
    /**
     * One toast shared by every caller; it is created with the first context passed in, and later
     * calls only replace its text, so rapid calls update one toast instead of queueing new ones.
     */
    private static Toast mToast;

    public static void showShortToast(Context context, String text) {
        if (mToast == null) {
            mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            mToast.setText(text);
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as empty, e.g. "  " trims to length 0.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.size() == 0;
    }

    /**
     * 毫秒时间戳转换为Date对象，转换失败返回null
     */
    public static Date timeStamp2Date(String timeStamp) {
        Date date = null;
        try {
            // Reads milliseconds since the epoch; a null or non-numeric string throws inside the
            // try and leaves date null, which callers must check.
            date = new Date(Long.parseLong(timeStamp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    public static long dateDiff(Date dataOne, Date dataTwo) {
        // Positive when dataTwo is later; for example 1000 and 61000 give 60000 ms.
        return dataTwo.getTime() - dataOne.getTime();
    }

    public static HashMap<String, String> getRequestMap(boolean encrypt, String appId, String signKey,
                                                        JSONObject jsonObject) throws Exception {

        // Mutates the caller's JSONObject; the millisecond timeStamp lets the receiving side
        // reject stale payloads, as getResponseJson does for responses.
        jsonObject.put("timeStamp", Long.toString(System.currentTimeMillis()));
        jsonObject.put("nonce", Long.toString(System.currentTimeMillis()));

        // Encoding happens before encryption, so the way back must decrypt first and then decode,
        // which is the order getResponseJson uses.
        String data = URLEncoder.encode(jsonObject.toString(), "utf-8");
        if (encrypt) {
            data = DES.encrypt(data, signKey);
        }

        // The signature covers the final data string (ciphertext when encrypted) followed by the
        // key, so both sides need the key but the returned map does not carry it.
        String sign = md5(data + signKey);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("encrypt", encrypt ? "1" : "0");
        map.put("sign", sign);
        map.put("data", data);
        map.put("appid", appId);
        return map;
    }

    public static JSONObject getResponseJson(String signKey, String json) throws Exception {

        JSONObject responseJo = new JSONObject(json);

        // Any status other than 1 is a failure whose msg becomes the exception text, before the
        // signature is examined.
        int statusCode = responseJo.getInt("status");
        if (statusCode != 1) {
            throw new IdentityException(responseJo.getString("msg"));
        }

        String encrypt = responseJo.getString("encrypt");
        String data = responseJo.getString("data");
        // The signature is checked over data exactly as received, before decryption, matching
        // getRequestMap signing after encryption.
        String sign = md5(data + signKey);
        if (!sign.equals(responseJo.getString("sign"))) {
            throw new IdentityException("验签失败");
        }

        if ("1".equals(encrypt)) {
            data = DES.decrypt(data, signKey);
        }

        data = URLDecoder.decode(data, "utf-8");
        JSONObject dataJo = new JSONObject(data);
        // A missing timeStamp throws from getString, while an unparseable one yields null and is
        // rejected just below.
        Date requestDate = PalUtils.timeStamp2Date(dataJo.getString("timeStamp"));
        if (null == requestDate) {
            throw new IdentityException("时间戳转换失败");
        }
        // Response time to now; with the absolute value, a timestamp 59,999 ms off in either
        // direction passes but 60,000 ms is rejected.
        long timeDif = PalUtils.dateDiff(requestDate, new Date());

        // 判断是否在60秒内
        if (Math.abs(timeDif) >= 60 * 1000) {
            throw new IdentityException("请求时间异常");
        }

        return dataJo;
    }

    public static String md5(String str) throws NoSuchAlgorithmException {
        // Digests the string's bytes in the default charset and renders them as 32 lowercase hex
        // characters.
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xFF maps negative bytes to 0–255; a byte such as 0x0A prints as "a"
            // and gets a leading zero, so every byte yields two digits.
            String temp = Integer.toHexString(b & 0xFF);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            sb.append(temp);
        }
        return sb.toString();
    }
}
