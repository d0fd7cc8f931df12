/*
 * Streams an HTTP response body into a file in 4096-byte chunks, reporting each chunk to an
 * optional Progress that is begun with the content length. The connection and both streams are
 * released in the finally block whether the copy succeeds or throws. The progress is ended there
 * too, even when beginProgress was never reached, as on a non-200 response.
 */
package com.tellafen.crypto.util;

import com.tellafen.crypto.Progress;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP helpers.
 */
public class HttpUtil {

    /**
     * Downloads url into the file, reporting the bytes received to the progress (when given).
     */
    public static void downloadFile(String url, String file, Progress progress) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        OutputStream out = null;
        try {
            // Any status other than 200 aborts before the file is opened, so an error body is
            // never written; other 2xx codes such as 206 count as failures too.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("download failed: HTTP " + conn.getResponseCode());
            }
            if (progress != null) {
                // getContentLength gives -1 when the server sends no length, and that -1 is passed
                // on as the total.
                progress.beginProgress("下载", "正在下载 " + url, conn.getContentLength());
            }
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int count;
            // read returns -1 at end of stream and, with a non-empty buffer, never 0, so this test
            // ends the loop only at the end of the body.
            while ((count = in.read(buf)) > 0) {
                out.write(buf, 0, count);
                if (progress != null) {
                    progress.doProgress(count);
                }
            }
        } finally {
            if (progress != null) {
                progress.endProgress();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            conn.disconnect();
        }
    }
}
