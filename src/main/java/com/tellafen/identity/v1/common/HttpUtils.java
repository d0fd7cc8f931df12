/*
 * Encodes a parameter map as a form body, POSTs it, and returns the reply text decoded with the
 * same charset. Any status other than 200 is raised as an exception carrying the code.
 */
package com.tellafen.identity.v1.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Form posts to the identity REST interface (i/v1/...).
 */
public class HttpUtils {

    /** Posts the parameters as a url-encoded form and returns the body; throws when the answer is not 200. */
    public static String post(String url, Map<String, String> params, String charset) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // '&' goes only between pairs, so {a=1, b=2} becomes a=1&b=2, in the map's iteration
            // order.
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys and values are both encoded with the given charset, and URLEncoder needs each
            // to be non-null.
            form.append(URLEncoder.encode(e.getKey(), charset)).append('=').append(URLEncoder.encode(e.getValue(), charset));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes(charset));
        }
        if (conn.getResponseCode() != 200) {
            throw new Exception("HTTP " + conn.getResponseCode());
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            // The body is decoded once at the end, so a multi-byte character split across two
            // 4096-byte reads still decodes whole.
            return buf.toString(charset);
        }
    }
}
