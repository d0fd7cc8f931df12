/*
 * Wraps one lazily built Apache HttpClient that sends GET and multipart POST requests, retries on
 * connection failure, parses the reply body as JSON and checks its success flag. doGet and doPost
 * both go through execute. getClient creates the pooled client on first use, and shutdownHttp or
 * closeClient drop it, so the next request builds a fresh one. A transport or status failure
 * surfaces as HttpException or NotRetryHttpException, a body that is not JSON as
 * ResponseDataException, and a refused request as ServerResponseException.
 */
package com.tellafen.crypto.enroll.server;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the enrolment requests over HTTP and reads the JSON reply. A reply is one JSON object;
 * "success" other than "true" means the server refused the request, and "msg" tells why.
 */
public class HttpHandler {

    /**
     * Connect and socket timeouts in milliseconds, and the most attempts a repeatable request
     * gets.
     */
    private static final int TIMEOUT = 30000;
    private static final int TRIES = 3;

    private Context context;
    private PoolingHttpClientConnectionManager connectionManager;
    private CloseableHttpClient client;

    public HttpHandler(Context context) {
        this.context = context;
    }

    /**
     * A reply the server accepted; getData() is the whole JSON object.
     */
    public static class Response {
        private JSONObject data;

        public Response(JSONObject data) {
            this.data = data;
        }

        public JSONObject getData() {
            return data;
        }
    }

    /**
     * synchronized so that concurrent first requests share one client instead of each building its
     * own.
     */
    private synchronized CloseableHttpClient getClient() {
        if (client == null) {
            // http only: the platform's own org.apache.http.conn.ssl classes shadow httpclient's
            // SSL socket factory, which then can't be loaded.
            connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
            RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
                    .setSocketTimeout(TIMEOUT).build();
            client = HttpClients.custom().setConnectionManager(connectionManager)
                    .setDefaultRequestConfig(config).build();
        }
        return client;
    }

    public Response doGet(String url) throws HttpException, ServerResponseException, ResponseDataException {
        // A GET carries no body, so it is always marked repeatable.
        return execute(new HttpGet(url), true);
    }

    public Response doPost(String url, MultipartEntity entity)
            throws HttpException, ServerResponseException, ResponseDataException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        // Retrying depends on whether the multipart entity reports itself as repeatable.
        return execute(post, entity.isRepeatable());
    }

    /**
     * A request whose body can be sent again is tried up to three times when the connection
     * fails; a body of streams is sent once.
     */
    private Response execute(HttpRequestBase request, boolean repeatable)
            throws HttpException, ServerResponseException, ResponseDataException {
        String body;
        int tries = 0;
        while (true) {
            try {
                HttpResponse response = getClient().execute(request);
                HttpEntity entity = response.getEntity();
                // The body is read before the status check, while the connection is still held.
                body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
                int status = response.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK) {
                    // HttpException is not an IOException, so a non-200 status leaves the loop at
                    // once without a retry.
                    throw new HttpException("HTTP " + status + " " + response.getStatusLine().getReasonPhrase());
                }
                break;
            } catch (IOException e) {
                // Counts failed attempts. With TRIES at 3, the third IOException ends the loop
                // with NotRetryHttpException, so a repeatable request is sent at most three times;
                // a non-repeatable one fails on its first IOException.
                tries++;
                if (!repeatable) {
                    throw new HttpException(e.getMessage());
                }
                if (tries >= TRIES) {
                    throw new NotRetryHttpException();
                }
            } finally {
                // Runs after every attempt, success or failure, and gives the connection back to
                // the pool.
                request.releaseConnection();
            }
        }
        JSONObject json;
        try {
            // A reply without an entity leaves body as "", which also fails here as
            // ResponseDataException.
            json = new JSONObject(body);
        } catch (JSONException e) {
            throw new ResponseDataException(e);
        }
        // optString turns a boolean true into "true", so both true and "true" are accepted;
        // anything else, or a missing key, counts as a refusal.
        if (!"true".equals(json.optString("success"))) {
            throw new ServerResponseException(json.optString("msg", "服务端返回错误"));
        }
        return new Response(json);
    }

    /**
     * Both teardown methods null the fields, so getClient builds a new client and pool on the next
     * request.
     */
    public synchronized void shutdownHttp() {
        if (connectionManager != null) {
            connectionManager.shutdown();
        }
        connectionManager = null;
        client = null;
    }

    public synchronized void closeClient() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        connectionManager = null;
        client = null;
    }
}
