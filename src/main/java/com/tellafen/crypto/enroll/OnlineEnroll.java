/*
 * Runs online certificate enrollment for an Android app. It submits application forms, queries
 * status and charges, then creates a key pair in a device container, sends a PKCS#10 request and
 * installs or forwards the certificates the server returns. Every server call goes through
 * ServerManager.getManager(context, onlineUrl), and each wrapper turns that layer's checked
 * exceptions into an OnlineException that carries only the original message. Most certificate
 * flows validate the accept number and check code with certInstallCheck first, then call
 * certInstall, and some paths finish by reporting success through certInstallCallBack. The
 * container field is shared state: the flows overwrite it and userRegCheck reads it, so
 * userRegCheck needs one of those flows to have run on the same instance first.
 */
package com.tellafen.crypto.enroll;

import android.content.Context;
import android.os.Handler;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.enroll.alipay.MAliPay;
import com.tellafen.crypto.enroll.alipay.ResultDataParseException;
import com.tellafen.crypto.enroll.server.HttpException;
import com.tellafen.crypto.enroll.server.NotRetryHttpException;
import com.tellafen.crypto.enroll.server.ResponseDataException;
import com.tellafen.crypto.enroll.server.ServerManager;
import com.tellafen.crypto.enroll.server.ServerResponseException;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.ApplyChargePlanRequest;
import com.tellafen.crypto.enroll.server.request.BusinessType;
import com.tellafen.crypto.enroll.server.request.CertInstallCallBackRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCheckRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.CertListQueryRequest;
import com.tellafen.crypto.enroll.server.request.CertRequestGenerateException;
import com.tellafen.crypto.enroll.server.request.CertStatusQueryRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataAllRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyDataRequest;
import com.tellafen.crypto.enroll.server.request.GetApplyFormRequest;
import com.tellafen.crypto.enroll.server.request.PKCS10CertRequest;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryBySerialResponse;
import com.tellafen.crypto.enroll.server.response.AcceptNoQueryResponse;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.CertApplyResponse;
import com.tellafen.crypto.enroll.server.response.CertInstallResponse;
import com.tellafen.crypto.enroll.server.response.CertListQueryResponse;
import com.tellafen.crypto.enroll.server.response.CertResponseInstallException;
import com.tellafen.crypto.enroll.server.response.CertStatusQueryResponse;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.enroll.server.response.SM2CertResponse;
import com.tellafen.crypto.enroll.server.response.SignCertAndEncryptCertResponse;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.imp.sansec.DeviceSanSec;
import com.tellafen.crypto.imp.sansec.SanSecSynManager;
import com.tellafen.crypto.util.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Vector;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.x509.X509Extension;

/**
 * Each instance keeps the context and server address that it passes to ServerManager on every
 * call, plus the container that the most recent certificate flow created or was given. Any
 * request* call returns an accept number, and that number is the key for getStatus, the do* flows
 * and the query methods.
 */
public class OnlineEnroll {
    private Context context;
    /**
     * Read from the system property tellafen.online.url when the object is built, with a built-in
     * fallback; the two-argument constructor replaces it. DEFAULT_ONLINE_URL is a separate
     * constant and is not used to set this field.
     */
    private String onlineUrl = System.getProperty("tellafen.online.url", "http://enroll.example:9001/app/interface");// 网络请求地址
    /**
     * doNew, doRenew and doRegain set this to the newly created container, and doPostpone sets it
     * to the caller's container once its certificate check passes; userRegCheck reads it.
     */
    private Container container;
    private DeviceSanSec deviceSanSec;
    public static final String DEFAULT_ONLINE_URL = "http://enroll.example:9001/app";
    /**
     * UTF-8 charset applied to every string part of the multipart entity that certApply builds, so
     * non-ASCII form values reach the server in that encoding.
     */
    private static final Charset Encoding = Charset.forName("UTF-8");// 数据传输的编码类型

    /**
     * Codes sent in the sign-algorithm field of a CertInstallRequest: SM2 goes with the SM3WithSM2
     * request path and RSA with the SHA1WithRSA path.
     */
    private static final String SM2 = "1";
    private static final String RSA = "0";

    /**
     * getStatus maps the server's certStatus string to these values: "0" gives UnPay, "1"
     * WaitForCheck, "2" UnInstall, "3" Completed, and any other string gives Unknown. doUnlock
     * proceeds only in UnInstall.
     */
    public enum OnlineStatus {
        Unknown,
        UnPay,
        WaitForCheck,
        UnInstall,
        Completed,
    }

    /**
     * 构造在线申办类
     *
     * @param context 应用的上下文
     */
    public OnlineEnroll(Context context) {
        // onlineUrl keeps the value taken from the system property or its fallback.
        this.context = context;
    }

    /**
     * Uses the given address instead of the property value; every ServerManager call and the pay()
     * call in alipay go to it.
     */
    public OnlineEnroll(Context context, String onlineUrl) {
        this.onlineUrl = onlineUrl;
        this.context = context;
    }

    /**
     * Sends the accept number to the server's check-code call and returns nothing. Each of the
     * four failure types that ServerManager can throw is rethrown as an OnlineException holding
     * only the original message, so callers see one exception type.
     */
    public void getCkeckCode(String acceptNo) throws OnlineException {
        try {
            // The manager is fetched on every call with the same context and URL instead of being
            // kept in a field.
            ServerManager.getManager(context, onlineUrl).getCkeckCode(acceptNo);
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (JSONException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    /**
     * 获取在线申请表单
     *
     * @param projectID 项目ID
     * @param type      类型
     * @return 在线申请表单列表
     * @throws OnlineException 在线申办异常类
     */
    public ApplyFormResponse getApplyForm(String projectID, String type) throws OnlineException {
        ApplyFormResponse result = new ApplyFormResponse();
        // The two caller values go into the request unchanged, and the server's parsed response is
        // returned as is.
        GetApplyFormRequest getApplyFormRequest = new GetApplyFormRequest();
        getApplyFormRequest.setProjectID(projectID);
        getApplyFormRequest.setType(type);

        try {
            return ServerManager.getManager(context, onlineUrl).getApplyForm(getApplyFormRequest);
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    /**
     * 获取指定的申请数据
     *
     * @param acceptNo    受理号
     * @param columnNames 列名
     * @return 申请数据返回类
     * @throws OnlineException 在线申办异常类
     */
    public ApplyDataResponse getApplyData(String acceptNo, String columnNames) throws OnlineException {
        ApplyDataResponse result = new ApplyDataResponse();
        GetApplyDataRequest getApplyDataRequest = new GetApplyDataRequest();
        try {
            // columnNames selects which application fields come back; doPostpone and doUnlock pass
            // "certcn" and read the first entry of the result.
            getApplyDataRequest.setAcceptNo(acceptNo);
            getApplyDataRequest.setColumnNames(columnNames);
            return ServerManager.getManager(context, onlineUrl).getApplyData(getApplyDataRequest);
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    /**
     * 证书申请
     *
     * @param form 在线申请数据和附件列表
     * @return 证书申请返回类
     * @throws OnlineException 在线申办异常类
     */
    private CertApplyResponse certApply(RequestForm form) throws OnlineException {
        try {
            CertApplyResponse result = new CertApplyResponse();
            MultipartEntity certApplyEntity = new MultipartEntity();
            // Each form key becomes one multipart part. String items are encoded as UTF-8 text,
            // and every other item type is treated as a file path whose file is streamed from
            // disk, with the key as both the part name and the file name.
            for (String key : form.keySet()) {
                if (form.getItemType(key) == RequestForm.STRINGITEM) {
                    certApplyEntity.addPart(key, new StringBody(form.getStringItem(key), Encoding));
                } else {
                    // A missing file throws FileNotFoundException here, before any request is
                    // sent, and it becomes an OnlineException in the catch below.
                    File file = new File(form.getFilePath(key));
                    FileInputStream is = new FileInputStream(file);
                    InputStreamBody stream = new InputStreamBody(is, key);
                    certApplyEntity.addPart(key, stream);
                }
            }
            // The whole entity goes out in one request; the accept number in the response is what
            // the request* methods return.
            return ServerManager.getManager(context, onlineUrl).certApply(certApplyEntity);
        } catch (OnlineException ex) {
            // An OnlineException raised inside the ServerManager call is passed up unchanged
            // instead of being wrapped again.
            throw ex;
        } catch(NotRetryHttpException e){
            OnlineException ex = new OnlineException();
            ex.setDetailMessage(e.getMessage());
            throw ex;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (FileNotFoundException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    /**
     * 扣费
     *
     * @param acceptNo 受理号
     * @param planID   收费方案ID
     * @throws OnlineException 在线申办异常类
     */
    public void applyChargePlan(String acceptNo, String planID) throws OnlineException {
        try {
            // Charges the chosen plan against the accept number. Success is signalled only by
            // returning without an exception, because the server's reply is not returned to the
            // caller.
            ApplyChargePlanRequest applyChargePlanRequest = new ApplyChargePlanRequest();
            applyChargePlanRequest.setAcceptNo(acceptNo);
            applyChargePlanRequest.setPlanID(planID);
            ServerManager.getManager(context, onlineUrl).applyChargePlan(applyChargePlanRequest);
        } catch (OnlineException ex) {
            throw ex;
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    public String requestNew(RequestForm form) throws OnlineException {
        // Writes the business type into the caller's form before sending, so the form object is
        // changed and a reused form keeps the last type set. The accept number the server assigns
        // is returned, and the do* methods and getStatus take it as input.
        form.SetStringItem("businesstype", BusinessType.doNew);
        return certApply(form).getAcceptNo();
    }

    public String requestPostpone(RequestForm form) throws OnlineException {
        // Same as requestNew, but the form is tagged as a postponement; doPostpone is the matching
        // completion step here.
        form.SetStringItem("businesstype", BusinessType.doPostpone);
        return certApply(form).getAcceptNo();
    }

    public String requestRenew(RequestForm form) throws OnlineException {
        // Tags the form as a renewal before sending; doRenew is the matching completion step and
        // takes the returned accept number.
        form.SetStringItem("businesstype", BusinessType.doReNew);
        return certApply(form).getAcceptNo();
    }

    public String requestRegain(RequestForm form) throws OnlineException {
        // Tags the form as a reissue; doRegain takes the returned accept number and does not call
        // certInstallCheck itself.
        form.SetStringItem("businesstype", BusinessType.doRegain);
        return certApply(form).getAcceptNo();
    }

    public String requestUnlock(RequestForm form) throws OnlineException {
        // Tags the form as an unlock request; doUnlock later requires the accept number's first
        // two characters to match this same business type.
        form.SetStringItem("businesstype", BusinessType.doUnlock);
        return certApply(form).getAcceptNo();
    }

    /**
     * 获取收费方案
     *
     * @param planID 方案ID
     * @return 收费方案返回类
     * @throws OnlineException 在线申办异常类
     */
    public ChargePlanResponse getChargePlan(String planID) throws OnlineException {
        ChargePlanResponse result = new ChargePlanResponse();
        try {
            // planID goes straight to ServerManager; no request object is built for this query,
            // unlike the other lookups.
            return ServerManager.getManager(context, onlineUrl).getChargePlan(planID);
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    /**
     * 获取证书申请审核状态查询
     *
     * @param acceptNo 受理号
     * @return 证书申请审核状态
     * @throws OnlineException 在线申办异常类
     */
    public OnlineStatus getStatus(String acceptNo) throws OnlineException {
        CertStatusQueryResponse result = new CertStatusQueryResponse();
        CertStatusQueryRequest certStatusQueryRequest = new CertStatusQueryRequest();
        // The accept number is the only field sent; the status string in the reply decides which
        // OnlineStatus is returned.
        certStatusQueryRequest.setAcceptNo(acceptNo);
        try {
            result = ServerManager.getManager(context, onlineUrl).getCertStatus(certStatusQueryRequest);
            // getCertStatus() is the receiver of each equals call, so a null status ends in a
            // NullPointerException instead of Unknown. Any other string not listed, for example
            // "4", falls through to Unknown.
            if(result.getCertStatus().equals("0")){
                return OnlineStatus.UnPay;
            } else if (result.getCertStatus().equals("1")){
                return OnlineStatus.WaitForCheck;
            } else if (result.getCertStatus().equals("2")){
                return OnlineStatus.UnInstall;
            } else if (result.getCertStatus().equals("3")){
                return OnlineStatus.Completed;
            } else {
                return OnlineStatus.Unknown;
            }
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }

    }

    private CertInstallResponse certInstall(CertInstallRequest certInstallRequest) throws OnlineException {
        // Sends the filled CertInstallRequest and returns the server's certificate data: the sign
        // certificate, the encrypt certificate and the pipe-separated lrainfo string. doPostpone
        // calls this without setting a certReq.
        CertInstallResponse result = new CertInstallResponse();
        try {
            result = ServerManager.getManager(context, onlineUrl).certInstall(certInstallRequest);
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
        // Reached only when the server call returned normally; every failure has already left
        // through one of the throws above.
        return result;
    }

    /**
     * 新申请证书
     *
     * @param acceptNo          受理号
     * @param userSelectCert    Device
     * @param certDownLoadCheck 服务端证书下载验证码
     * @param subjectName       主题名
     * @param isRSA             true为RSA，false为SM2
     * @param installType       安装方式："file" 或 "sansec"
     * @throws OnlineException
     * @throws CertRequestGenerateException
     * @throws CertResponseInstallException
     */
    public void doNew(String acceptNo, Device userSelectCert, String certDownLoadCheck,
                      String subjectName, boolean isRSA, String installType)
            throws OnlineException, CertRequestGenerateException, CertResponseInstallException,
            NoCertExistException, InterruptedException, CertException {
        try {
            // The check code is verified with the server before any key is generated, so a wrong
            // code stops the flow with the device untouched.
            certInstallCheck(acceptNo, certDownLoadCheck);
            // The key type follows isRSA: either a new "RSA" container with a 1024-bit pair or a
            // new "SM2" container with a 256-bit pair. The container is stored in the field, and
            // every later step here uses it.
            if (isRSA) {
                container = userSelectCert.createContainer("RSA");
                container.generateKeyPair(1024);
            } else {
                container = userSelectCert.createContainer("SM2");
                container.generateKeyPair(256);
            }
            // Request fields shared by both algorithms; certType "1" and keyType "123" are fixed
            // values sent as written.
            CertInstallRequest certInstallRequest = new CertInstallRequest();
            certInstallRequest.setAcceptNo(acceptNo);
            certInstallRequest.setCheckCode(certDownLoadCheck);
            certInstallRequest.setCertType("1");
            certInstallRequest.setKeyType("123");
            // The subject DN is built by plain concatenation, so subjectName "Test User" gives
            // "CN=Test User,C=CN". Commas or equals signs in the name are not escaped and would
            // change the structure of the DN.
            String subject = "CN=" + subjectName + ",C=CN";
            // serialNum stays null unless lrainfo has content; it is passed to the
            // certificate-copy calls on the "sansec" path.
            String serialNum = null;
            if (isRSA) {
                certInstallRequest.setSignAlgorithm(RSA);
                // The RSA request carries one non-critical extension under this fixed OID. The oid
                // and value vectors are parallel, so the Nth OID pairs with the Nth extension, and
                // adding to one means adding to the other.
                String certOID = "1.2.156.112586.3.123456";
                ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(certOID);
                DEROctetString octStr = new DEROctetString("test".getBytes());
                X509Extension ext = new X509Extension(false, octStr);
                Vector oids = new Vector();
                oids.add(oid);
                Vector values = new Vector();
                values.add(ext);
                // generate() builds the request from the container's new key pair, and
                // getPKCS10B64 gives the Base64 text sent as certReq.
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SHA1WithRSA", subject, oids, values);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());

                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                String encryCert = certInstallResponse.getEncryptCert();
                String signCert = certInstallResponse.getSignCert();
                String[] lra = new String[0];
                // lrainfo is split on a literal pipe, escaped because split takes a regex, so
                // "A|B" gives ["A","B"] and B becomes serialNum. A non-empty value with no pipe
                // gives one element, and lra[1] then throws ArrayIndexOutOfBoundsException out of
                // the method.
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    lra = certInstallResponse.getLrainfo().split("\\|");
                    serialNum = lra[1];
                }
                // For "file", the first two lrainfo parts go to PKCS7AndPFXCertResponse with a
                // fixed password, and fewer than two parts, including a missing lrainfo, is
                // rejected first. Any installType other than "file" or "sansec" skips installation
                // and returns normally after the certificate was issued.
                if (installType.equals("file")) {
                    if (lra.length < 2) {
                        OnlineException e = new OnlineException();
                        e.setDetailMessage("证书数据不正确");
                        throw e;
                    }
                    PKCS7AndPFXCertResponse certResponse = new PKCS7AndPFXCertResponse(context, lra[0], lra[1], "123456");
                    // install() writes the returned certificate data into the container created
                    // above; no install callback is sent on this RSA path.
                    certResponse.install(container);
                } else if (installType.equals("sansec")) {
                    // For "sansec", userSelectCert must actually be a DeviceSanSec or the cast
                    // throws ClassCastException. The issued certificates and serial number go to
                    // that device's manager under its user name.
                    Result result = ((DeviceSanSec) userSelectCert).getManager().CoypCertAndEnvToServer(((DeviceSanSec) userSelectCert).getUsername(), encryCert, signCert, serialNum);
                    // Any result code other than the exact string "0x00000000" counts as failure.
                    // Its message becomes the OnlineException text, which the catch below turns
                    // into a CertRequestGenerateException.
                    if (!result.getCode().equals("0x00000000")) {
                        OnlineException e = new OnlineException();
                        e.setDetailMessage(result.getMsg().toString());
                        throw e;
                    }
                    // On success the manager's message is shown as a toast; this RSA "sansec" path
                    // sends no install callback to the server.
                    SanSecSynManager.showToast(context,result.getMsg().toString());
                }
            } else {
                // SM2 requests are signed as SM3WithSM2 and carry no extensions, so null is passed
                // for both vectors.
                certInstallRequest.setSignAlgorithm(SM2);
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SM3WithSM2", subject, null, null);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());
                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                String encryCert = certInstallResponse.getEncryptCert();
                String signCert = certInstallResponse.getSignCert();
                // Here too, a non-empty lrainfo without a pipe throws at lra[1]. A null or empty
                // lrainfo leaves serialNum null, and both SM2 install paths still go ahead.
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    String[] lra = certInstallResponse.getLrainfo().split("\\|");
                    serialNum = lra[1];
                }
                // The "file" install stores the encrypt certificate, sign certificate and serial
                // through SM2CertResponse, then reports success to the server with an empty error
                // message.
                if (installType.equals("file")) {
                    SM2CertResponse certResponse = new SM2CertResponse(context, encryCert, signCert, serialNum);
                    certResponse.install(container);
                    CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
                    callBackRequest.setAcceptNo(acceptNo);
                    callBackRequest.setErrorMsg("");
                    callBackRequest.setIsSuccess("1");
                    certInstallCallBack(callBackRequest);
                } else if (installType.equals("sansec")) {
                    Result result = ((DeviceSanSec) userSelectCert).getManager().CoypCertAndEnvToServer(((DeviceSanSec) userSelectCert).getUsername(), encryCert, signCert, serialNum);
                    if (!result.getCode().equals("0x00000000")) {
                        OnlineException e = new OnlineException();
                        e.setDetailMessage(result.getMsg().toString());
                        throw e;
                    }
                    SanSecSynManager.showToast(context,result.getMsg().toString());
                    // After the copy to the device manager, the sign and encrypt certificates are
                    // also written through installSacsec into the first container from
                    // listContainer(), not through the container field. An empty list throws
                    // IndexOutOfBoundsException.
                    installSacsec((Container) userSelectCert.listContainer().get(0),signCert,encryCert);
                }
            }
        } catch (OnlineException ex) {
            // Server failures and device, container, login and key-generation failures all come
            // out as CertRequestGenerateException with the original message.
            // CertRequestGenerateException, InterruptedException and NoCertExistException pass
            // through unchanged.
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ContainerException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (DeviceException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (LoginException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (GenKeyPairException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (CertRequestGenerateException ex) {
            throw ex;
        } catch (InterruptedException ex) {
            throw ex;
        } catch (NoCertExistException ex) {
            throw ex;
        } catch (ImportCertException ex) {
            // ImportCertException from the install steps is wrapped the same way; doNew's
            // six-argument form is the only method here that catches it.
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    /**
     * 新申请证书
     *
     * @param acceptNo          受理号
     * @param userSelectCert    Device
     * @param certDownLoadCheck 服务端证书下载验证码
     * @param subjectName       主题名
     * @param isRSA             true为RSA，false为SM2
     * @throws OnlineException
     * @throws CertRequestGenerateException
     * @throws CertResponseInstallException
     */
    public void doNew(String acceptNo, Device userSelectCert, String certDownLoadCheck,
                      String subjectName, boolean isRSA)
            throws OnlineException, CertRequestGenerateException, CertResponseInstallException,
            NoCertExistException, InterruptedException, CertException {
        try {
            // Five-argument form with the same steps as the overload above, except that
            // installation is always done locally into the new container, as with installType
            // "file".
            certInstallCheck(acceptNo, certDownLoadCheck);
            if (isRSA) {
                container = userSelectCert.createContainer("RSA");
                container.generateKeyPair(1024);
            } else {
                container = userSelectCert.createContainer("SM2");
                container.generateKeyPair(256);
            }
            CertInstallRequest certInstallRequest = new CertInstallRequest();
            certInstallRequest.setAcceptNo(acceptNo);
            certInstallRequest.setCheckCode(certDownLoadCheck);
            certInstallRequest.setCertType("1");
            certInstallRequest.setKeyType("123");
            String subject = "CN=" + subjectName + ",C=CN";
            if (isRSA) {
                certInstallRequest.setSignAlgorithm(RSA);
                // Same single non-critical extension as in the six-argument doNew; the oid and
                // value vectors must stay the same length.
                String certOID = "1.2.156.112586.3.123456";
                ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(certOID);
                DEROctetString octStr = new DEROctetString("test".getBytes());
                X509Extension ext = new X509Extension(false, octStr);
                Vector oids = new Vector();
                oids.add(oid);
                Vector values = new Vector();
                values.add(ext);
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SHA1WithRSA", subject, oids, values);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());

                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                // lra starts empty so that a missing or empty lrainfo reaches the length check and
                // fails with a message instead of an index error. "A|B|C" would pass and use only
                // A and B.
                String[] lra = new String[0];
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    lra = certInstallResponse.getLrainfo().split("\\|");
                }
                if (lra.length < 2) {
                    OnlineException e = new OnlineException();
                    e.setDetailMessage("证书数据不正确");
                    throw e;
                }
                PKCS7AndPFXCertResponse certResponse = new PKCS7AndPFXCertResponse(context, lra[0], lra[1], "123456");
                // The RSA path here ends after the local install without calling
                // certInstallCallBack, unlike the SM2 path below.
                certResponse.install(container);
            } else {
                certInstallRequest.setSignAlgorithm(SM2);
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SM3WithSM2", subject, null, null);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());
                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                String encryCert = certInstallResponse.getEncryptCert();
                String signCert = certInstallResponse.getSignCert();
                String serialNum = null;
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    String[] lra = certInstallResponse.getLrainfo().split("\\|");
                    // serialNum is null when lrainfo is absent and is passed to SM2CertResponse
                    // either way.
                    serialNum = lra[1];
                }
                SM2CertResponse certResponse = new SM2CertResponse(context, encryCert, signCert, serialNum);
                certResponse.install(container);
                CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
                callBackRequest.setAcceptNo(acceptNo);
                callBackRequest.setErrorMsg("");
                callBackRequest.setIsSuccess("1");
                // Success is reported only after install() returned without throwing.
                certInstallCallBack(callBackRequest);
            }
        } catch (OnlineException ex) {
            // Same wrapping rules as the six-argument form, so callers see server and device
            // failures alike as CertRequestGenerateException.
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ContainerException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (DeviceException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (LoginException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (GenKeyPairException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (CertRequestGenerateException ex) {
            throw ex;
        } catch (InterruptedException ex) {
            throw ex;
        } catch (NoCertExistException ex) {
            throw ex;
        }
    }

    /**
     * 证书延期
     *
     * @param acceptNo          受理号
     * @param certDownLoadCheck 服务端证书下载验证码
     * @param container         用户选择的证书所在容器
     * @param subjectName       主题名
     * @param isRSA             true为RSA，false为SM2
     * @param installType       安装方式
     * @throws OnlineException
     */
    public void doPostpone(String acceptNo, String certDownLoadCheck, Container container,
                           String subjectName, boolean isRSA, String installType)
            throws OnlineException, ImportCertException, LoginException, NoCertExistException {
        // Unlike the other flows, this one keeps the caller's existing container and keys. No new
        // key pair or PKCS#10 request is made, and installType is not read.
        certInstallCheck(acceptNo, certDownLoadCheck);
        // Fetches the application's "certcn" field and compares it with the GIVENNAME item of the
        // container's sign certificate, so a certificate from another applicant is refused before
        // anything is issued. An empty result list throws IndexOutOfBoundsException at get(0).
        ApplyData data = (ApplyData) getApplyData(acceptNo, "certcn").getApplyDatas().get(0);
        if (!container.getCert(true).getSubjectDN().getItem("GIVENNAME", 0).equals(data.getColumnData())) {
            OnlineException e = new OnlineException();
            e.setDetailMessage("证书选择不正确");
            throw e;
        }
        // The container field is set only after the check above passes, so a refused postponement
        // leaves the earlier value in place.
        this.container = container;
        CertInstallRequest certInstallRequest = new CertInstallRequest();
        certInstallRequest.setAcceptNo(acceptNo);
        certInstallRequest.setCheckCode(certDownLoadCheck);
        certInstallRequest.setCertType("1");
        certInstallRequest.setKeyType("123");
        // Only the algorithm code varies with isRSA; no certReq is set on this request.
        if (isRSA) {
            certInstallRequest.setSignAlgorithm(RSA);
        } else {
            certInstallRequest.setSignAlgorithm(SM2);
        }
        CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
        // The returned sign and encrypt certificates are installed together into the existing
        // container through one SignCertAndEncryptCertResponse.
        SignCertAndEncryptCertResponse certResponse = new SignCertAndEncryptCertResponse(context,
                certInstallResponse.getSignCert(), certInstallResponse.getEncryptCert());
        try {
            certResponse.install(this.container);
        } catch (CertResponseInstallException e) {
            e.printStackTrace();
        }
        // certInstallCallBack tells the server the install is done, sending isSuccess "1" and an
        // empty error message.
        CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
        callBackRequest.setAcceptNo(acceptNo);
        callBackRequest.setErrorMsg("");
        callBackRequest.setIsSuccess("1");
        certInstallCallBack(callBackRequest);
    }

    /**
     * 证书更新
     *
     * @param acceptNo            受理号
     * @param userSelectCert      Device
     * @param certUpDownloadCheck 服务端证书下载验证码
     * @param subjectName         主题名
     * @param isRSA               true为RSA，false为SM2
     * @param installType         安装方式
     * @throws OnlineException
     * @throws CertRequestGenerateException
     * @throws CertResponseInstallException
     */
    public void doRenew(String acceptNo, Device userSelectCert, String certUpDownloadCheck,
                        String subjectName, boolean isRSA, String installType)
            throws OnlineException, CertRequestGenerateException, CertResponseInstallException,
            NoCertExistException, InterruptedException, CertException {
        // The try covers the whole flow, but only device, container, login and key-generation
        // failures are wrapped. An OnlineException from the server calls reaches the caller
        // unchanged, unlike in doNew.
        try {
            // Renewal starts like doNew: verify the code, then create a fresh container and key
            // pair on userSelectCert, without touching any existing container.
            certInstallCheck(acceptNo, certUpDownloadCheck);
            if (isRSA) {
                container = userSelectCert.createContainer("RSA");
                container.generateKeyPair(1024);
            } else {
                container = userSelectCert.createContainer("SM2");
                container.generateKeyPair(256);
            }
            CertInstallRequest certInstallRequest = new CertInstallRequest();
            certInstallRequest.setAcceptNo(acceptNo);
            certInstallRequest.setCheckCode(certUpDownloadCheck);
            certInstallRequest.setCertType("1");
            certInstallRequest.setKeyType("123");
            String subject = "CN=" + subjectName + ",C=CN";
            // Unlike doNew, the RSA request here has no extensions; both branches otherwise build
            // their requests the same way.
            if (isRSA) {
                certInstallRequest.setSignAlgorithm(RSA);
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SHA1WithRSA", subject, null, null);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());

                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                String encryCert = certInstallResponse.getEncryptCert();
                String signCert = certInstallResponse.getSignCert();
                String serialNum = null;
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    String[] lra = certInstallResponse.getLrainfo().split("\\|");
                    // A non-empty lrainfo without a pipe throws ArrayIndexOutOfBoundsException
                    // here; a missing one leaves serialNum null.
                    serialNum = lra[1];
                }
                // Both branches require container.getDevice() to be a DeviceSanSec and send the
                // issued certificates to its manager with CoypCertToServer. installType is
                // ignored, and no certificate is installed into the local container in this
                // overload.
                Result result = ((DeviceSanSec) container.getDevice()).getManager().CoypCertToServer(((DeviceSanSec) container.getDevice()).getUsername(), encryCert, signCert, serialNum);
                // Same success test as doNew: only the exact code "0x00000000" passes, and no
                // install callback is sent afterwards.
                if (!result.getCode().equals("0x00000000")) {
                    OnlineException e = new OnlineException();
                    e.setDetailMessage(result.getMsg().toString());
                    throw e;
                }
                SanSecSynManager.showToast(context,result.getMsg().toString());
            } else {
                certInstallRequest.setSignAlgorithm(SM2);
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SM3WithSM2", subject, null, null);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());

                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                String encryCert = certInstallResponse.getEncryptCert();
                String signCert = certInstallResponse.getSignCert();
                String serialNum = null;
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    String[] lra = certInstallResponse.getLrainfo().split("\\|");
                    serialNum = lra[1];
                }
                // The SM2 branch ends the same way as the RSA branch: copy to the device manager,
                // check the code, then show the message.
                Result result = ((DeviceSanSec) container.getDevice()).getManager().CoypCertToServer(((DeviceSanSec) container.getDevice()).getUsername(), encryCert, signCert, serialNum);
                if (!result.getCode().equals("0x00000000")) {
                    OnlineException e = new OnlineException();
                    e.setDetailMessage(result.getMsg().toString());
                    throw e;
                }
                SanSecSynManager.showToast(context,result.getMsg().toString());
            }
        } catch (ContainerException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (DeviceException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (LoginException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (GenKeyPairException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (CertRequestGenerateException ex) {
            throw ex;
        }
    }

    /**
     * 证书换发
     *
     * @param acceptNo            受理号
     * @param userSelectCert      Device
     * @param certUpDownloadCheck 服务端证书下载验证码
     * @param subjectName         主题名
     * @param isRSA               true为RSA，false为SM2
     * @param installType         安装方式
     * @throws OnlineException
     * @throws CertRequestGenerateException
     * @throws CertResponseInstallException
     */
    public void doRegain(String acceptNo, Device userSelectCert, String certUpDownloadCheck,
                         String subjectName, boolean isRSA, String installType)
            throws OnlineException, CertRequestGenerateException, CertResponseInstallException,
            NoCertExistException, InterruptedException, CertException {
        try {
            // Reissue skips certInstallCheck and goes straight to creating a new container and key
            // pair; the check code is still sent inside the CertInstallRequest.
            if (isRSA) {
                container = userSelectCert.createContainer("RSA");
                container.generateKeyPair(1024);
            } else {
                container = userSelectCert.createContainer("SM2");
                container.generateKeyPair(256);
            }
            CertInstallRequest certInstallRequest = new CertInstallRequest();
            certInstallRequest.setAcceptNo(acceptNo);
            certInstallRequest.setCheckCode(certUpDownloadCheck);
            certInstallRequest.setCertType("1");
            certInstallRequest.setKeyType("123");
            String subject = "CN=" + subjectName + ",C=CN";
            if (isRSA) {
                certInstallRequest.setSignAlgorithm(RSA);
                // As in doRenew, the RSA request is built without extensions and signed as
                // SHA1WithRSA.
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SHA1WithRSA", subject, null, null);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());

                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                String encryCert = certInstallResponse.getEncryptCert();
                String signCert = certInstallResponse.getSignCert();
                String serialNum = null;
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    String[] lra = certInstallResponse.getLrainfo().split("\\|");
                    serialNum = lra[1];
                }
                // As in doRenew's six-argument form, the certificates go only to the device
                // manager through CoypCertToServer, and nothing is installed locally or reported
                // back.
                Result result = ((DeviceSanSec) container.getDevice()).getManager().CoypCertToServer(((DeviceSanSec) container.getDevice()).getUsername(), encryCert, signCert, serialNum);
                if (!result.getCode().equals("0x00000000")) {
                    OnlineException e = new OnlineException();
                    e.setDetailMessage(result.getMsg().toString());
                    throw e;
                }
                SanSecSynManager.showToast(context,result.getMsg().toString());
            } else {
                certInstallRequest.setSignAlgorithm(SM2);
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SM3WithSM2", subject, null, null);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());

                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                String encryCert = certInstallResponse.getEncryptCert();
                String signCert = certInstallResponse.getSignCert();
                String serialNum = null;
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    String[] lra = certInstallResponse.getLrainfo().split("\\|");
                    serialNum = lra[1];
                }
                Result result = ((DeviceSanSec) container.getDevice()).getManager().CoypCertToServer(((DeviceSanSec) container.getDevice()).getUsername(), encryCert, signCert, serialNum);
                if (!result.getCode().equals("0x00000000")) {
                    OnlineException e = new OnlineException();
                    e.setDetailMessage(result.getMsg().toString());
                    throw e;
                }
                SanSecSynManager.showToast(context,result.getMsg().toString());
            }
        } catch (ContainerException ex) {
            // OnlineException is not among these catches, so server errors reach the caller with
            // their own type.
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (DeviceException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (LoginException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (GenKeyPairException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (CertRequestGenerateException ex) {
            throw ex;
        }
    }

    /**
     * 证书延期
     *
     * @param acceptNo          受理号
     * @param certDownLoadCheck 服务端证书下载验证码
     * @param container         用户选择的证书所在容器
     * @param subjectName       主题名
     * @param isRSA             true为RSA，false为SM2
     * @throws OnlineException
     */
    public void doPostpone(String acceptNo, String certDownLoadCheck, Container container,
                           String subjectName, boolean isRSA)
            throws OnlineException, ImportCertException, LoginException, NoCertExistException {
        // Same steps as the six-argument doPostpone, which never reads its installType.
        certInstallCheck(acceptNo, certDownLoadCheck);
        ApplyData data = (ApplyData) getApplyData(acceptNo, "certcn").getApplyDatas().get(0);
        // The applicant check compares the "certcn" value with the GIVENNAME of the container's
        // sign certificate; a mismatch throws before the container field changes.
        if (!container.getCert(true).getSubjectDN().getItem("GIVENNAME", 0).equals(data.getColumnData())) {
            OnlineException e = new OnlineException();
            e.setDetailMessage("证书选择不正确");
            throw e;
        }
        this.container = container;
        CertInstallRequest certInstallRequest = new CertInstallRequest();
        certInstallRequest.setAcceptNo(acceptNo);
        certInstallRequest.setCheckCode(certDownLoadCheck);
        certInstallRequest.setCertType("1");
        certInstallRequest.setKeyType("123");
        if (isRSA) {
            certInstallRequest.setSignAlgorithm(RSA);
        } else {
            certInstallRequest.setSignAlgorithm(SM2);
        }
        // The request carries no PKCS#10 data, only the accept number, check code and fixed type
        // and algorithm fields.
        CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
        SignCertAndEncryptCertResponse certResponse = new SignCertAndEncryptCertResponse(context,
                certInstallResponse.getSignCert(), certInstallResponse.getEncryptCert());
        try {
            certResponse.install(this.container);
        } catch (CertResponseInstallException e) {
            e.printStackTrace();
        }
        CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
        callBackRequest.setAcceptNo(acceptNo);
        callBackRequest.setErrorMsg("");
        callBackRequest.setIsSuccess("1");
        // Reports success to the server once the install step has finished.
        certInstallCallBack(callBackRequest);
    }

    /**
     * 证书更新
     *
     * @param acceptNo            受理号
     * @param userSelectCert      Device
     * @param certUpDownloadCheck 服务端证书下载验证码
     * @param subjectName         主题名
     * @param isRSA               true为RSA，false为SM2
     * @throws OnlineException
     * @throws CertRequestGenerateException
     * @throws CertResponseInstallException
     */
    public void doRenew(String acceptNo, Device userSelectCert, String certUpDownloadCheck,
                        String subjectName, boolean isRSA)
            throws OnlineException, CertRequestGenerateException, CertResponseInstallException,
            NoCertExistException, InterruptedException, CertException {
        try {
            // Renewal that installs locally: verify the code, create a fresh container and key
            // pair, request, install, then report success.
            certInstallCheck(acceptNo, certUpDownloadCheck);
            if (isRSA) {
                container = userSelectCert.createContainer("RSA");
                container.generateKeyPair(1024);
            } else {
                container = userSelectCert.createContainer("SM2");
                container.generateKeyPair(256);
            }
            CertInstallRequest certInstallRequest = new CertInstallRequest();
            certInstallRequest.setAcceptNo(acceptNo);
            certInstallRequest.setCheckCode(certUpDownloadCheck);
            certInstallRequest.setCertType("1");
            certInstallRequest.setKeyType("123");
            String subject = "CN=" + subjectName + ",C=CN";
            if (isRSA) {
                certInstallRequest.setSignAlgorithm(RSA);
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SHA1WithRSA", subject, null, null);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());

                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                certInstallResponse.getEncryptCert();
                certInstallResponse.getSignCert();
                String[] lra = new String[0];
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    lra = certInstallResponse.getLrainfo().split("\\|");
                    String serialNum = lra[1];
                }
                // Only lrainfo's first two parts are used to install on the RSA branch, so "A|B"
                // installs with A and B. A non-empty value without a pipe fails earlier, at
                // lra[1], with ArrayIndexOutOfBoundsException.
                if (lra.length < 2) {
                    OnlineException e = new OnlineException();
                    e.setDetailMessage("证书数据不正确");
                    throw e;
                }
                PKCS7AndPFXCertResponse certResponse = new PKCS7AndPFXCertResponse(context, lra[0], lra[1], "123456");
                certResponse.install(container);
            } else {
                certInstallRequest.setSignAlgorithm(SM2);
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SM3WithSM2", subject, null, null);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());

                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                String encryCert = certInstallResponse.getEncryptCert();
                String signCert = certInstallResponse.getSignCert();
                String serialNum = null;
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    String[] lra = certInstallResponse.getLrainfo().split("\\|");
                    serialNum = lra[1];
                }
                // The SM2 branch installs the encrypt certificate, the sign certificate and the
                // serial, which may be null, through SM2CertResponse.
                SM2CertResponse certResponse = new SM2CertResponse(context, encryCert, signCert, serialNum);
                certResponse.install(container);
            }
            // Unlike the six-argument form, this overload installs locally and reports success for
            // both algorithms, after either branch completes.
            CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
            callBackRequest.setAcceptNo(acceptNo);
            callBackRequest.setErrorMsg("");
            callBackRequest.setIsSuccess("1");
            certInstallCallBack(callBackRequest);
        } catch (ContainerException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (DeviceException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (LoginException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (GenKeyPairException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (CertRequestGenerateException ex) {
            throw ex;
        }
    }

    /**
     * 证书换发
     *
     * @param acceptNo            受理号
     * @param userSelectCert      Device
     * @param certUpDownloadCheck 服务端证书下载验证码
     * @param subjectName         主题名
     * @param isRSA               true为RSA，false为SM2
     * @throws OnlineException
     * @throws CertRequestGenerateException
     * @throws CertResponseInstallException
     */
    public void doRegain(String acceptNo, Device userSelectCert, String certUpDownloadCheck,
                         String subjectName, boolean isRSA)
            throws OnlineException, CertRequestGenerateException, CertResponseInstallException,
            NoCertExistException, InterruptedException, CertException {
        try {
            // Same as doRenew's five-argument form, except that certInstallCheck is not called
            // first.
            if (isRSA) {
                container = userSelectCert.createContainer("RSA");
                container.generateKeyPair(1024);
            } else {
                container = userSelectCert.createContainer("SM2");
                container.generateKeyPair(256);
            }
            CertInstallRequest certInstallRequest = new CertInstallRequest();
            certInstallRequest.setAcceptNo(acceptNo);
            certInstallRequest.setCheckCode(certUpDownloadCheck);
            certInstallRequest.setCertType("1");
            certInstallRequest.setKeyType("123");
            String subject = "CN=" + subjectName + ",C=CN";
            if (isRSA) {
                certInstallRequest.setSignAlgorithm(RSA);
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SHA1WithRSA", subject, null, null);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());

                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                // lrainfo is split without reading lra[1] first, so every missing or pipe-less
                // lrainfo reaches the length check and gets the message below.
                String[] lra = new String[0];
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    lra = certInstallResponse.getLrainfo().split("\\|");
                }
                if (lra.length < 2) {
                    OnlineException e = new OnlineException();
                    e.setDetailMessage("证书数据不正确");
                    throw e;
                }
                PKCS7AndPFXCertResponse certResponse = new PKCS7AndPFXCertResponse(context, lra[0], lra[1], "123456");
                certResponse.install(container);
            } else {
                certInstallRequest.setSignAlgorithm(SM2);
                PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SM3WithSM2", subject, null, null);
                pkcs10.generate(container);
                certInstallRequest.setCertReq(pkcs10.getPKCS10B64());

                CertInstallResponse certInstallResponse = certInstall(certInstallRequest);
                String encryCert = certInstallResponse.getEncryptCert();
                String signCert = certInstallResponse.getSignCert();
                String serialNum = null;
                if (certInstallResponse.getLrainfo() != null && !certInstallResponse.getLrainfo().isEmpty()) {
                    String[] lra = certInstallResponse.getLrainfo().split("\\|");
                    serialNum = lra[1];
                }
                // serialNum is null when lrainfo is missing and is passed on unchanged.
                SM2CertResponse certResponse = new SM2CertResponse(context, encryCert, signCert, serialNum);
                certResponse.install(container);
            }
            // Reported for both algorithms once installation has returned.
            CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
            callBackRequest.setAcceptNo(acceptNo);
            callBackRequest.setErrorMsg("");
            callBackRequest.setIsSuccess("1");
            certInstallCallBack(callBackRequest);
        } catch (ContainerException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (DeviceException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (LoginException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (GenKeyPairException ex) {
            CertRequestGenerateException e = new CertRequestGenerateException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (CertRequestGenerateException ex) {
            throw ex;
        }
    }

    /**
     * 解锁
     *
     * @param acceptNo          受理号
     * @param certDownLoadCheck 验证码
     * @param userSelectCert    Device
     * @param secPwd            证书用户密码
     * @throws OnlineException
     * @throws SetPasswordException
     * @throws DeviceException
     */
    public void doUnlock(String acceptNo, String certDownLoadCheck,
                         Device userSelectCert, String secPwd)
            throws OnlineException, SetPasswordException, DeviceException,
            NoCertExistException, CertException {
        // The status is fetched before the business-type check, so a network failure is reported
        // even for an accept number of the wrong type.
        OnlineStatus status = getStatus(acceptNo);
        // Unlock accept numbers must start with the text of BusinessType.doUnlock, compared over
        // exactly two characters. An accept number shorter than two characters throws
        // StringIndexOutOfBoundsException.
        if(!acceptNo.substring(0,2).equals(BusinessType.doUnlock+"")){
            OnlineException e = new OnlineException();
            e.setDetailMessage("业务类型不正确");
            throw e;
        }
        // Unlocking is allowed only in UnInstall, the state that getStatus maps from "2".
        if (!status.equals(OnlineStatus.UnInstall)) {
            OnlineException e = new OnlineException();
            e.setDetailMessage("证书状态异常");
            throw e;
        }
        // The check code is validated only after the type and status checks pass.
        certInstallCheck(acceptNo, certDownLoadCheck);
        String fullName = ((ApplyData) getApplyData(acceptNo, "certcn").getApplyDatas().get(0)).getColumnData();
        // The device's first sign certificate must carry the applicant's "certcn" value as its
        // GIVENNAME, the same check that doPostpone makes on a container.
        if(!userSelectCert.getSignCert(0).getSubjectDN().getItem("GIVENNAME", 0).equals(fullName)){
            OnlineException e = new OnlineException();
            e.setDetailMessage("选择证书不正确");
            throw e;
        }
        // initPassword runs with a fixed first value and secPwd; if it throws, no success callback
        // reaches the server.
        userSelectCert.initPassword("123456", secPwd);
        CertInstallCallBackRequest callBackRequest = new CertInstallCallBackRequest();
        callBackRequest.setAcceptNo(acceptNo);
        callBackRequest.setErrorMsg("");
        callBackRequest.setIsSuccess("1");
        certInstallCallBack(callBackRequest);
    }

    /**
     * 用户注册检查
     * @param username 用户名
     * @return 注册成功返回true
     */
    public boolean userRegCheck(String username) {
        // Needs the container field set by an earlier flow on this instance, and its device must
        // be a DeviceSanSec. The username is registered with fixed values, and the method returns
        // true only when the manager returns the exact code "0x00000000".
        Result result = ((DeviceSanSec) container.getDevice()).getManager().UserRegister(username, "123456", "123456");
        if(result.getCode().equals("0x00000000"))
            return true;
        return false;
    }

    /**
     * 证书下载验证
     * @param acceptNo          受理号
     * @param certDownLoadCheck 验证码
     * @throws OnlineException
     */
    public void certInstallCheck(String acceptNo, String certDownLoadCheck) throws OnlineException {
        try {
            // Public so that callers can check a code on its own. Most flows call it first so that
            // a bad code stops them before any key or request is made; it returns normally when
            // the server accepts the code.
            CertInstallCheckRequest certInstallCheckRequest = new CertInstallCheckRequest();
            certInstallCheckRequest.setAcceptNo(acceptNo);
            certInstallCheckRequest.setCheckCode(certDownLoadCheck);
            ServerManager.getManager(context, onlineUrl).certInstallCheck(certInstallCheckRequest);
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    /**
     * @param request 证书安装回调
     * @throws OnlineException
     */
    public void certInstallCallBack(CertInstallCallBackRequest request) throws OnlineException {
        try {
            // Sends the caller's request as given. Every flow here fills in acceptNo, an empty
            // error message and isSuccess "1" before calling.
            ServerManager.getManager(context, onlineUrl).certInstallCallBack(request);
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    /**
     * Looks up accept-number data with a request built by the caller and returns the parsed
     * response.
     */
    public AcceptNoQueryResponse acceptNoQuery(AcceptNoQueryRequest acceptNoQueryRequest) throws OnlineException {
        AcceptNoQueryResponse result = new AcceptNoQueryResponse();
        try {
            // Unlike the other queries, this one also converts org.apache.http.HttpException,
            // which is a different type from the server package's HttpException caught just above.
            return ServerManager.getManager(context, onlineUrl).acceptNoQuery(acceptNoQueryRequest);
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (org.apache.http.HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    public AcceptNoQueryBySerialResponse acceptNoQueryBySerial(AcceptNoQueryBySerialRequest acceptNoQueryBySerialRequest)
            throws OnlineException {
        AcceptNoQueryBySerialResponse result = new AcceptNoQueryBySerialResponse();
        try {
            // Passes the caller-built serial query through and returns the response as
            // ServerManager parsed it.
            return ServerManager.getManager(context, onlineUrl).acceptNoQueryBySerial(acceptNoQueryBySerialRequest);
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    public ApplyDataResponse getApplyDataAll(String acceptNo) throws OnlineException {
        ApplyDataResponse result = new ApplyDataResponse();
        // Only the accept number is sent, with no columnNames as in getApplyData.
        GetApplyDataAllRequest request = new GetApplyDataAllRequest();
        request.setAcceptNo(acceptNo);
        try {
            return ServerManager.getManager(context, onlineUrl).getApplyDataAll(request);
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
    }

    /**
     * 支付宝支付
     *
     * @param handler 结果回调的Handler
     * @param subject 商品名称
     * @param price   金额
     * @param total   总金额
     * @return 支付结果
     * @throws OnlineException
     */
    public com.tellafen.crypto.enroll.alipay.Result alipay(Handler handler, String subject, float price, float total)
            throws OnlineException {
        try {
            // A new MAliPay is built on each call with this context and handler, and onlineUrl
            // goes to pay() with the item name and amounts. Only ResultDataParseException is
            // converted, with its message and localized message joined.
            return new MAliPay(context, handler).pay(onlineUrl, subject, price, total);
        } catch (ResultDataParseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage() + ex.getLocalizedMessage());
            throw e;
        }
    }

    /**
     * 获取以fullname查询出的证书受理号数据列表
     *
     * @param fullName 证书用户姓名
     * @return 由 List<String> 返回
     */
    public List<String> getCertList(String fullName) throws OnlineException {
        CertListQueryResponse result = new CertListQueryResponse();
        CertListQueryRequest certListQueryRequest = new CertListQueryRequest();
        // The server looks the certificates up by fullName; only the list part of its response is
        // returned.
        certListQueryRequest.setFullName(fullName);
        try {
            result = ServerManager.getManager(context, onlineUrl).getCertList(certListQueryRequest);
        } catch (UnsupportedEncodingException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ResponseDataException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (HttpException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        } catch (ServerResponseException ex) {
            OnlineException e = new OnlineException();
            e.setDetailMessage(ex.getMessage());
            throw e;
        }
        // Reached only after a successful call; the response object made at the start has been
        // replaced by then.
        return result.getCertList();
    }

    /**
     * 将签名证书和加密证书安装到容器
     *
     * @param container      Container
     * @param signCert       签名证书数据
     * @param encryptCert    加密证书数据
     * @throws CertException             证书异常
     * @throws ImportCertException       导入证书异常
     * @throws DeviceException           设备异常
     * @throws LoginException            未登录异常
     */
    public void installSacsec(Container container,String signCert,String encryptCert)
            throws CertException,ImportCertException,DeviceException,LoginException,NoCertExistException{
        // Each certificate is optional: a null or empty string skips it, so passing only signCert
        // leaves the container's encryption slot as it was.
        if ((null != signCert) && (!signCert.isEmpty())) {
            // The sign certificate is created from the string with the context and stored with
            // flag true; the encryption certificate below uses false.
            Cert singCer = Cert.Creator.create(context, signCert);
            container.setCert(true, singCer);
        }
        if ((null != encryptCert) && (!encryptCert.isEmpty())) {
            Cert encryCer = Cert.Creator.create(context, encryptCert);
            container.setCert(false, encryCer);
        }
    }

    /**
     * 服务端证书下载
     *
     * @param acceptNo  受理号
     * @param certType  证书类型
     * @param savedPath 证书保存路径
     */
    @Deprecated
    public void certDownload(String acceptNo, String certType, String savedPath) {
    }

    /**
     * 获取在线申办表单
     *
     * @param certType 证书类型
     */
    @Deprecated
    public RequestForm getRequestForm(String certType) {
        // Deprecated and returns null for any certType, so callers must not dereference the
        // result.
        return null;
    }
}
