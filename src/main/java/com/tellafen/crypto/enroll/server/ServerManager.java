/*
 * Process-wide client for the enrollment server's .action endpoints. Each public method builds an
 * absolute URL from the shared base URL plus a path and sends it through one lazily created
 * HttpHandler. GETs carry a query string from a UrlParam and POSTs carry a multipart body. The
 * getData() payload of the reply goes to the matching response type's parse. One static instance
 * is shared, and getManager overwrites its context and base URL on every call. The handler is
 * built from whatever context is set at first use and kept after that, so the context must be set
 * before the first request.
 */
package com.tellafen.crypto.enroll.server;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.AlipayCallBackRequest;
import com.tellafen.crypto.enroll.server.request.ApplyChargePlanRequest;
import com.tellafen.crypto.enroll.server.request.CertDownloadRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCallBackRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCheckRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.CertListQueryRequest;
import com.tellafen.crypto.enroll.server.request.CertStatusQueryRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataAllRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyFormRequest;
import com.tellafen.crypto.enroll.server.request.UrlParam;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryResponse;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.CertApplyResponse;
import com.tellafen.crypto.enroll.server.response.CertInstallResponse;
import com.tellafen.crypto.enroll.server.response.CertListQueryResponse;
import com.tellafen.crypto.enroll.server.response.CertStatusQueryResponse;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;

public class ServerManager {
    private Context context;
    /**
     * Prefix for every endpoint path; it is set only through getManager or setBaseUrl.
     */
    private String baseURL;

    /**
     * Created on the first request and reused after that; a later setContext does not replace it.
     */
    private HttpHandler handler;

    /**
     * Creation reads the context at that moment, so the handler keeps whatever context, even null,
     * was set before the first call.
     */
    private HttpHandler getHandler(){
        if (handler == null){
            handler = new HttpHandler(getContext());
        }
        return handler;
    }

    /**
     * Private, so the only instance is the static manager handed out by getManager.
     */
    private ServerManager(){

    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getBaseUrl() {
        return baseURL;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseURL = baseUrl;
    }

    /**
     * Plain concatenation; every path passed in starts with '/', so a base URL ending in '/' would
     * produce '//' before the path.
     */
    private String getAbsoluteUrl(String url){
        return getBaseUrl() + url;
    }

    /**
     * The UrlParam supplies the leading '?' and the encoded pairs, or an empty string when it
     * holds no non-null values, in which case the path is sent bare.
     */
    private String getAbsoluteUrl(String url,UrlParam param) throws UnsupportedEncodingException {
        return getBaseUrl() + url + param.getParam();
    }
    /**
     * Built eagerly; its context and base URL stay null until getManager or the setters fill them.
     */
    private static ServerManager manager = new ServerManager();

    /**
     * acceptno is appended as given, without URL encoding, unlike the UrlParam overloads; the
     * reply is not read.
     */
    public void getCkeckCode(String acceptno) throws OnlineException, HttpException, ServerResponseException, ResponseDataException, JSONException, OnlineException {
        getHandler().doGet(getAbsoluteUrl("/getCheckCode.action?acceptNo=" + acceptno));
    }

    /**
     * Only the getData() payload of the handler's result reaches the parser, not the raw HTTP
     * response.
     */
    public ApplyFormResponse getApplyForm(GetApplyFormRequest request) throws ResponseDataException, HttpException, ServerResponseException, UnsupportedEncodingException, OnlineException {
        return ApplyFormResponse.parse(
                getHandler().doGet(getAbsoluteUrl("/getApplyForm.action", request)).getData());
    }

    /**
     * Same pattern as getApplyForm: encoded query first, then parse of the response data.
     */
    public ApplyDataResponse getApplyData(GetApplyDataRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
        return ApplyDataResponse.parse(
                getHandler().doGet(getAbsoluteUrl("/getApplyData.action",request)).getData());
    }

    public CertStatusQueryResponse getCertStatus(CertStatusQueryRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
        return CertStatusQueryResponse.parse(
                getHandler().doGet(getAbsoluteUrl("/certStatusQuery.action",request)).getData()
        );
    }

    /**
     * POST whose body is the request's multipart form instead of a query string.
     */
    public AcceptNoQueryResponse acceptNoQuery(AcceptNoQueryRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException, org.apache.http.HttpException {
        return AcceptNoQueryResponse.parse(
                getHandler().doPost(getAbsoluteUrl("/acceptNoQuery.action"),request.getForm()).getData()
        );
    }

    /**
     * Unlike acceptNoQuery, this lookup goes out as a GET query.
     */
    public AcceptNoQueryBySerialResponse acceptNoQueryBySerial(AcceptNoQueryBySerialRequest request) throws OnlineException, UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException {
        return AcceptNoQueryBySerialResponse.parse(
                getHandler().doGet(getAbsoluteUrl("/acceptNoQueryBySerial.action",request)).getData()
        );
    }

    /**
     * The result is discarded; only a thrown exception signals failure.
     */
    public void certInstallCallBack(CertInstallCallBackRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
        getHandler().doGet(getAbsoluteUrl("/certInstallCallBack.action",request));
    }

    /**
     * Also result-less; success means the handler returned without throwing.
     */
    public void certInstallCheck(CertInstallCheckRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
        getHandler().doGet(getAbsoluteUrl("/certInstallCheck.action",request));
    }

    /**
     * Shares ApplyDataResponse with getApplyData; only the endpoint and the request type differ.
     */
    public ApplyDataResponse getApplyDataAll(GetApplyDataAllRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
        return ApplyDataResponse.parse(
                getHandler().doGet(getAbsoluteUrl("/getApplyDataAll.action",request)).getData()
        );
    }

    /**
     * Like getCkeckCode, the accept number goes into the URL unencoded.
     */
    public ChargePlanResponse getChargePlan(String acceptno) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
        return ChargePlanResponse.parse(
                getHandler().doGet(getAbsoluteUrl("/getChargePlan.action?acceptNo=" + acceptno)).getData()
        );
    }


    /**
     * All six install fields, including the certificate request, travel in the query string.
     */
    public CertInstallResponse certInstall(CertInstallRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
        return CertInstallResponse.parse(
                getHandler().doGet(getAbsoluteUrl("/certInstall.action",request)).getData()
        );
    }

    /**
     * Downloads are parsed with the same response type as installs.
     */
    public CertInstallResponse certDownload(CertDownloadRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
        return CertInstallResponse.parse(
                getHandler().doGet(getAbsoluteUrl("/certDownLoad.action",request)).getData()
        );
    }

    /**
     * The caller builds the multipart entity itself; this is the only method that declares
     * NotRetryHttpException.
     */
    public CertApplyResponse certApply(MultipartEntity entity) throws NotRetryHttpException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
        return CertApplyResponse.parse(getHandler().doPost(getAbsoluteUrl("/certApply.action"),entity)
                .getData());
    }

    /**
     * No response is parsed; failures surface only as exceptions.
     */
    public void applyChargePlan(ApplyChargePlanRequest request) throws OnlineException, UnsupportedEncodingException, HttpException, ServerResponseException, ResponseDataException {
        getHandler().doGet(getAbsoluteUrl("/chargeplanApply.action",request));
    }

    /**
     * Posted as multipart like acceptNoQuery, and the reply is not parsed.
     */
    public void alipayCallBack(AlipayCallBackRequest request) throws OnlineException, UnsupportedEncodingException, HttpException, ServerResponseException, ResponseDataException, org.apache.http.HttpException {
        getHandler().doPost(getAbsoluteUrl("/alipayCallBack.action"),request.getForm());
    }

    public CertListQueryResponse getCertList(CertListQueryRequest request) throws UnsupportedEncodingException, ResponseDataException, HttpException, ServerResponseException, OnlineException {
        return CertListQueryResponse.parse(
                getHandler().doGet(getAbsoluteUrl("/certListQuery.action",request)).getData()
        );
    }

    /**
     * Delegates to the handler, creating it first if no request has run yet.
     */
    public void shutdown(){
        getHandler().shutdownHttp();
    }

    /**
     * Also goes through getHandler, so it may create a handler just to close its client.
     */
    public void closeClient(){
        getHandler().closeClient();
    }

    /**
     * Mutates and returns the shared instance, so the last caller's context and URL apply to every
     * holder.
     */
    public static ServerManager getManager(Context context,String serverUrl){
        manager.setContext(context);
        manager.setBaseUrl(serverUrl);
        return manager;
    }

    /**
     * Logs at debug level under the "ServerManager" tag.
     */
    private void debug(String message){
        Log.d("ServerManager",message);
    }

    /**
     * Package-private generic hook whose action may throw any exception.
     */
    interface AutoLoginAction<Request,Response>{
        Response doAction(Request request) throws Exception;
    }


}
