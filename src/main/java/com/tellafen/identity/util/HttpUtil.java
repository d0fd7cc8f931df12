/*
 * Sends one form body to an address and folds the outcome into a single string: the decoded reply,
 * or a short code for failure. json_urlencode prepares a JSON object for such a body, using the
 * configured input charset.
 */
package com.tellafen.identity.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

import com.tellafen.identity.config.HbTxConfig;

/**
 * Posting to the identity interface.
 */
public class HttpUtil {

    /** The JSON text, url-encoded. */
    public static String json_urlencode(JSONObject json) throws Exception {
        return URLEncoder.encode(json.toString(), HbTxConfig.inputCharset);
    }

    /**
     * Posts param to url (as HTSdkEndActivity.httpPost does) and returns the url-decoded body; "1" when the
     * interface answers other than 200 or with nothing, "2" when it cannot be reached.
     */
    public static String httpPost(String url, String param) {
        StringBuilder sb = new StringBuilder();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // setDoOutput(true) alone makes HttpURLConnection send a POST; no request method is
            // set here.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            try (OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "utf-8")) {
                out.write(param);
            }
            if (conn.getResponseCode() != 200) {
                return "1";
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // Each line is url-decoded on its own and the line breaks are dropped, so a
                    // reply of several lines comes back joined. A malformed escape throws
                    // IllegalArgumentException, which the IOException catch does not take.
                    sb.append(URLDecoder.decode(line, "utf-8"));
                }
            }
        } catch (IOException e) {
            return "2";
        }
        return sb.length() == 0 ? "1" : sb.toString();
    }
}
