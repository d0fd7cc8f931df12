/*
 * Sends an HTTP POST with a form-urlencoded content type and returns the response body as a
 * string. Both methods follow the same steps: open the connection, set the headers and five-minute
 * timeouts, write the body, then read the reply only on status 200. Each line of a 200 reply is
 * URL-decoded and appended with no separator, so "a%20b" and "c" become "a bc". Failures are not
 * thrown: a non-200 status or any exception gives back a JSON string with returnCode "9999".
 */
package com.pelraRen.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONObject;

public class HttpUtil {
    /**
     * Sends textData unchanged as the request body, so the caller chooses its encoding; returns ""
     * if a 200 reply has an empty body.
     */
    public static String post(String httpurl, byte[] textData) throws Exception {
        HttpURLConnection con = null;
        JSONObject jsonObject = new JSONObject();
        String response = "";
        StringBuffer jsonstr = new StringBuffer();
        BufferedOutputStream printWriter = null;

        try {
            URL url = new URL(httpurl);
            con = (HttpURLConnection)url.openConnection();
            con.setRequestProperty("accept", "*/*");
            con.setRequestProperty("connection", "Keep-Alive");
            con.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
            // 300000 ms is five minutes, applied once to connecting and again to each read.
            con.setConnectTimeout(300000);
            con.setReadTimeout(300000);
            // Enabling output lets getOutputStream be called and makes HttpURLConnection send the
            // request as a POST.
            con.setDoOutput(true);
            con.setDoInput(true);
            printWriter = new BufferedOutputStream(con.getOutputStream());
            printWriter.write(textData);
            System.out.println(textData.length);
            printWriter.flush();
            // The body must be complete before getResponseCode sends the request and waits for the
            // reply; the finally block also closes the stream, so it is not left open if writing
            // fails.
            printWriter.close();
            if (con.getResponseCode() == 200) {
                System.out.println("接口对接成功");
                InputStream is = con.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "utf-8");
                BufferedReader br = new BufferedReader(isr);

                String temp;
                // The loop body is empty because the update clause does the work, URL-decoding
                // each line as UTF-8 and appending it; line breaks are dropped, and a malformed
                // escape such as "%zz" throws, which the catch turns into the failure JSON.
                for(temp = ""; (temp = br.readLine()) != null; jsonstr.append(URLDecoder.decode(temp, "utf-8"))) {
                }

                br.close();
                isr.close();
                is.close();
                if (!jsonstr.toString().equals("")) {
                    response = jsonstr.toString();
                }
            } else {
                // A non-200 status gives a different returnMessage from the exception path below,
                // so callers can tell the two cases apart.
                jsonObject.put("returnCode", "9999");
                jsonObject.put("returnMessage", "接口对接失败");
                response = jsonObject.toString();
            }
        } catch (Exception e) {
            jsonObject.put("returnCode", "9999");
            jsonObject.put("returnMessage", "服务端连接失败");
            response = jsonObject.toString();
        } finally {
            if (printWriter != null) {
                try {
                    printWriter.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        }

        return response;
    }

    /**
     * Same flow as post, but the body is a String encoded as UTF-8 by the writer, and a non-200
     * status and an exception both produce identical failure JSON.
     */
    public static String httpPost(String httpurl, String data) throws Exception {
        HttpURLConnection connection = null;
        String result = "";
        JSONObject jsonObject = new JSONObject();
        StringBuffer sbResponse = new StringBuffer();
        OutputStreamWriter writer = null;

        try {
            URL url = new URL(httpurl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
            connection.setConnectTimeout(300000);
            connection.setReadTimeout(300000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            writer = new OutputStreamWriter(connection.getOutputStream(), "utf-8");
            writer.write(data);
            writer.flush();
            writer.close();
            int code = connection.getResponseCode();
            if (code == 200) {
                System.out.println("接口对接成功");
                InputStream inStr = connection.getInputStream();
                InputStreamReader streamReader = new InputStreamReader(inStr, "utf-8");
                BufferedReader buffReader = new BufferedReader(streamReader);

                String line;
                // As in post, each line is URL-decoded and joined without a line separator.
                for(line = ""; (line = buffReader.readLine()) != null; sbResponse.append(URLDecoder.decode(line, "utf-8"))) {
                }

                buffReader.close();
                streamReader.close();
                inStr.close();
                if (!sbResponse.toString().equals("")) {
                    result = sbResponse.toString();
                }
            } else {
                jsonObject.put("returnCode", "9999");
                jsonObject.put("returnMessage", "服务端连接失败");
                result = jsonObject.toString();
            }
        } catch (Exception e) {
            jsonObject.put("returnCode", "9999");
            jsonObject.put("returnMessage", "服务端连接失败");
            result = jsonObject.toString();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

        }

        return result;
    }
}
