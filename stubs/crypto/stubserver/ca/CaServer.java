package stubserver.ca;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tellafen.ext.asn1.SMNamedCurves;
import com.tellafen.ext.asn1.SMObjectIdentifiers;
import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org2.bouncycastle.asn1.ASN1ObjectIdentifier;
import org2.bouncycastle.asn1.DERBitString;
import org2.bouncycastle.asn1.pkcs.CertificationRequest;
import org2.bouncycastle.asn1.x500.X500Name;
import org2.bouncycastle.asn1.x500.X500NameBuilder;
import org2.bouncycastle.asn1.x500.style.BCStyle;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.asn1.x509.BasicConstraints;
import org2.bouncycastle.asn1.x509.KeyUsage;
import org2.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org2.bouncycastle.asn1.x509.X509Extension;
import org2.bouncycastle.asn1.x9.X9ECParameters;
import org2.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cert.X509v3CertificateBuilder;
import org2.bouncycastle.cert.jcajce.JcaCertStore;
import org2.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org2.bouncycastle.cms.CMSAbsentContent;
import org2.bouncycastle.cms.CMSSignedDataGenerator;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.jce.provider.JCEECPrivateKey;
import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.StockProvider;
import org2.bouncycastle.math.ec.ECPoint;
import org2.bouncycastle.operator.ContentSigner;
import org2.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the CA's online enrolment service (the server behind OnlineEnroll and
 * ServerManager), which can't be had. It serves the *.action endpoints those classes call under
 * any path prefix, keeps the applications in memory and issues real certificates from two test
 * CAs (RSA and SM2) that it makes at start.
 *
 * Replies are one JSON object: "success" "true" plus the fields of the call, or "success" "false"
 * and "msg" when a request is refused. Application status: 0 unpaid, 1 waiting for the check of
 * its data, 2 approved and not installed, 3 installed. The check code of an application is the
 * day code ddMMyy of its day until getCheckCode sends a random one by "SMS" (printed on stdout
 * and kept in the outbox that tests read through sentCheckCode).
 *
 * Run: java stubserver.ca.CaServer [port]   (default 9001; listens on 127.0.0.1 only)
 */
public class CaServer {

    private static final String PFX_PASSWORD = "123456";

    /** A column of the application form: name, shown name, type, width, may be empty, choices. */
    private static final String[][] FORM = {
            {"UserName", "姓名", "text", "20", "0", null},
            {"IdentityCard", "身份证号", "text", "18", "0", null},
            {"OperatorName", "经办人", "text", "20", "1", null},
            {"OperatorPhone", "手机号", "text", "11", "0", null},
            {"DivID", "用户类别", "select", null, "0", "个人:个人,单位:单位"},
            {"appopenmoney", "是否自费", "select", null, "1", "0:否,1:是"},
            {"TOKENTYPE", "介质类型", "select", null, "1", "1:软证书,2:USBKey"},
            {"photo", "身份证照片", "file", null, "1", null},
    };
    private static final String[] ORG_COLUMN = {"OrgName", "单位名称", "text", "50", "0", null};

    /** Charge plans: id, name, charge, valid time, unit ("Y" years). */
    private static final String[][] PLANS = {
            {"P1", "一年期证书", "100.00", "1", "Y"},
            {"P2", "两年期证书", "180.00", "2", "Y"},
    };
    private static final int LICENCES_PER_PROJECT = 10;

    private static class Application {
        String acceptNo;
        String businessType;
        String projectId;
        Date date = new Date();
        Map<String, String> data = new LinkedHashMap<String, String>();
        Map<String, Integer> files = new LinkedHashMap<String, Integer>();
        String status;
        String checkCode;
        String planId;
        String installError;
        X509Certificate[] certs; // sign, encrypt
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final StockProvider bc = new StockProvider();
    private final BouncyCastleProvider bc2 = new BouncyCastleProvider();
    private final Map<String, Application> applications = new LinkedHashMap<String, Application>();
    private final Map<String, Integer> licences = new HashMap<String, Integer>();
    private final Map<String, String> outbox = new HashMap<String, String>();
    private int sequence = 0;

    private KeyPair rsaCaKeys;
    private X509Certificate rsaCaCert;
    private KeyPair sm2CaKeys;
    private X509Certificate sm2CaCert;

    public CaServer(int port) throws Exception {
        makeCas();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to give OnlineEnroll. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/app/interface";
    }

    /** The last check code "sent by SMS" for an application, or null. */
    public synchronized String sentCheckCode(String acceptNo) {
        return outbox.get(acceptNo);
    }

    public static void main(String[] args) throws Exception {
        CaServer s = new CaServer(args.length > 0 ? Integer.parseInt(args[0]) : 9001);
        s.start();
        System.out.println("CA enrolment stand-in listening at " + s.getUrl());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String action = path.substring(path.lastIndexOf('/') + 1);
        int code = 200;
        String body;
        try {
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                readMultipart(exchange, params, new LinkedHashMap<String, Integer>());
            }
            JSONObject reply;
            synchronized (this) {
                reply = dispatch(action, params, exchange);
            }
            if (reply == null) {
                code = 404;
                body = "no such action: " + action;
            } else {
                body = reply.toString();
            }
        } catch (Refused e) {
            body = "{\"success\":\"false\",\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = "server error: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static class Refused extends Exception {
        Refused(String msg) {
            super(msg);
        }
    }

    private JSONObject dispatch(String action, Map<String, String> p, HttpExchange exchange) throws Exception {
        switch (action) {
            case "certApply.action": {
                Map<String, String> fields = new LinkedHashMap<String, String>(p);
                return ok().put("acceptNo", apply(fields, (Map<String, Integer>) exchange.getAttribute("files")));
            }
            case "getCheckCode.action":
                return sendCheckCode(get(p, "acceptNo"));
            case "getApplyForm.action":
                return applyForm(get(p, "projectid"), p.get("type"));
            case "getApplyData.action":
                return applyData(application(p), get(p, "columnnames").split(","));
            case "getApplyDataAll.action": {
                Application a = application(p);
                return applyData(a, a.data.keySet().toArray(new String[0]));
            }
            case "certStatusQuery.action":
                return ok().put("certStatus", application(p).status);
            case "acceptNoQuery.action":
                return acceptNoQuery(p);
            case "acceptNoQueryBySerial.action":
                return acceptNoQueryBySerial(get(p, "serialno"));
            case "certInstallCheck.action":
                checkCode(application(p), p.get("checkcode"));
                return ok();
            case "certInstall.action":
                return certInstall(application(p), p);
            case "certDownLoad.action": {
                Application a = application(p);
                checkCode(a, p.get("checkcode"));
                if (a.certs == null) throw new Refused("证书尚未签发");
                return certReply(a, null);
            }
            case "certInstallCallBack.action": {
                Application a = application(p);
                // unlock issues no certificate: its callback reports the new PIN set on the device
                if (a.certs == null && !"00".equals(a.businessType)) throw new Refused("证书尚未签发");
                if (!"2".equals(a.status)) throw new Refused("证书状态异常: " + a.status);
                if ("1".equals(p.get("issuccess"))) {
                    a.status = "3";
                } else {
                    a.installError = p.get("errormsg");
                }
                return ok();
            }
            case "getChargePlan.action":
                return chargePlan(application(get(p, "acceptNo")));
            case "chargeplanApply.action":
                return applyChargePlan(application(p), get(p, "planid"));
            case "alipayCallBack.action":
                System.out.println("alipay callback: " + p);
                return ok();
            case "certListQuery.action": {
                JSONArray list = new JSONArray();
                for (Application a : applications.values()) {
                    if (a.certs != null && get(p, "fullname").equals(a.data.get("certcn"))) list.put(a.acceptNo);
                }
                return ok().put("certList", list);
            }
            default:
                return null;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", "true");
    }

    private static String get(Map<String, String> p, String key) throws Refused {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new Refused("缺少参数" + key);
        return v;
    }

    private Application application(Map<String, String> p) throws Refused {
        return application(get(p, "acceptno"));
    }

    private Application application(String acceptNo) throws Refused {
        Application a = applications.get(acceptNo);
        if (a == null) throw new Refused("受理号不存在: " + acceptNo);
        return a;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        if (raw == null) return p;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            p.put(k, v);
        }
        return p;
    }

    /** multipart/form-data: text parts go into params, file parts are counted by size. */
    private static void readMultipart(HttpExchange ex, Map<String, String> params, Map<String, Integer> files)
            throws IOException, Refused {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) throw new Refused("不是multipart请求");
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0];
        byte[] body = readAll(ex.getRequestBody());
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) throw new Refused("multipart格式错误");
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = next - 2; // CRLF before the delimiter
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) {
                files.put(name, contentEnd - contentStart);
            } else {
                params.put(name, new String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        ex.setAttribute("files", files);
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) i = headers.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int s = i + key.length();
        return headers.substring(s, headers.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- applications

    private static List<String[]> columns(String type) {
        List<String[]> cols = new ArrayList<String[]>(Arrays.asList(FORM));
        if ("1".equals(type)) cols.add(ORG_COLUMN);
        return cols;
    }

    private JSONObject applyForm(String projectId, String type) throws JSONException {
        JSONArray form = new JSONArray();
        for (String[] c : columns(type)) {
            JSONObject col = new JSONObject().put("columnName", c[0]).put("columnNameCN", c[1])
                    .put("columnType", c[2]).put("isNull", c[4]);
            if (c[3] != null) col.put("columnWidth", c[3]);
            if (c[5] != null) {
                JSONArray values = new JSONArray();
                for (String v : c[5].split(",")) {
                    String[] kv = v.split(":");
                    values.put(new JSONObject().put("codeId", kv[0]).put("codeName", kv[1]));
                }
                col.put("columnValue", values);
            }
            form.put(col);
        }
        return ok().put("applyForm", form);
    }

    private String apply(Map<String, String> fields, Map<String, Integer> files) throws Refused {
        String businessType = fields.remove("businesstype");
        if (businessType == null || !Arrays.asList("00", "04", "05", "06", "07").contains(businessType)) {
            throw new Refused("业务类型不正确: " + businessType);
        }
        String projectId = fields.remove("ProjectID");
        if (projectId == null || projectId.isEmpty()) throw new Refused("缺少项目ID");
        Application a = new Application();
        a.businessType = businessType;
        a.projectId = projectId;
        a.data.putAll(fields);
        if (files != null) a.files.putAll(files);
        String name = fields.get("UserName");
        String id = fields.get("IdentityCard");
        if (!a.data.containsKey("certcn") && name != null && id != null) {
            a.data.put("certcn", name + id.substring(Math.max(0, id.length() - 6)));
        }
        a.acceptNo = businessType + new SimpleDateFormat("yyMMdd").format(a.date) + String.format("%06d", ++sequence);
        a.checkCode = new SimpleDateFormat("ddMMyy").format(a.date);
        a.status = "0";
        // appopenmoney "0": the project pays from its licences, so nothing is owed by the applicant
        if ("0".equals(fields.get("appopenmoney"))) {
            int left = licences.containsKey(projectId) ? licences.get(projectId) : LICENCES_PER_PROJECT;
            if (left > 0) {
                licences.put(projectId, left - 1);
                review(a);
            }
        }
        applications.put(a.acceptNo, a);
        System.out.println("application " + a.acceptNo + " (" + businessType + ") status " + a.status);
        return a.acceptNo;
    }

    /** Paid: the data is checked at once, and the application is approved when no required column is empty. */
    private void review(Application a) {
        a.status = "1";
        for (String[] c : columns("单位".equals(a.data.get("DivID")) ? "1" : "0")) {
            if ("0".equals(c[4]) && !"file".equals(c[2])) {
                String v = a.data.get(c[0]);
                if (v == null || v.trim().isEmpty()) return;
            }
        }
        a.status = "2";
    }

    private JSONObject sendCheckCode(String acceptNo) throws Exception {
        Application a = application(acceptNo);
        a.checkCode = String.format("%06d", random.nextInt(1000000));
        outbox.put(acceptNo, a.checkCode);
        System.out.println("SMS to " + a.data.get("OperatorPhone") + ": check code " + a.checkCode + " for " + acceptNo);
        return ok().put("msg", "验证码已发送");
    }

    private static void checkCode(Application a, String code) throws Refused {
        if (code == null || !code.equals(a.checkCode)) throw new Refused("验证码错误");
    }

    private JSONObject applyData(Application a, String[] names) throws JSONException {
        Map<String, String[]> defs = new HashMap<String, String[]>();
        for (String[] c : columns("1")) defs.put(c[0], c);
        JSONArray list = new JSONArray();
        for (String n : names) {
            n = n.trim();
            if (!a.data.containsKey(n)) continue;
            String[] def = defs.get(n);
            JSONObject col = new JSONObject().put("columnName", n).put("columnData", a.data.get(n))
                    .put("columnNameCN", def != null ? def[1] : n);
            if (def != null && def[3] != null) col.put("columnWidths", def[3]);
            list.put(col);
        }
        return ok().put("applyData", list);
    }

    private JSONObject acceptNoQuery(Map<String, String> p) throws JSONException {
        JSONArray list = new JSONArray();
        for (Application a : applications.values()) {
            if (matches(p.get("projectid"), a.projectId) && matches(p.get("operatorname"), a.data.get("OperatorName"))
                    && matches(p.get("operatorphone"), a.data.get("OperatorPhone"))
                    && matches(p.get("identitycard"), a.data.get("IdentityCard"))
                    && matches(p.get("businesstype"), a.businessType)) {
                list.put(info(a, "certStatus"));
            }
        }
        return ok().put("acceptInfo", list);
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }

    private JSONObject info(Application a, String statusKey) throws JSONException {
        return new JSONObject().put("acceptNo", a.acceptNo).put("projectName", "项目" + a.projectId)
                .put("userName", String.valueOf(a.data.get("UserName"))).put(statusKey, a.status);
    }

    private JSONObject acceptNoQueryBySerial(String serial) throws JSONException {
        JSONArray list = new JSONArray();
        for (Application a : applications.values()) {
            if (a.certs == null) continue;
            for (X509Certificate c : a.certs) {
                if (c != null && c.getSerialNumber().toString(16).equalsIgnoreCase(serial)) {
                    list.put(info(a, "certstatus"));
                    break;
                }
            }
        }
        return ok().put("acceptInfo", list);
    }

    private JSONObject chargePlan(Application a) throws JSONException {
        if ("0".equals(a.data.get("appopenmoney"))) {
            int left = licences.containsKey(a.projectId) ? licences.get(a.projectId) : LICENCES_PER_PROJECT;
            return ok().put("type", "1").put("lisenceNum", left);
        }
        JSONArray plans = new JSONArray();
        for (String[] p : PLANS) {
            plans.put(new JSONObject().put("planID", p[0]).put("planName", p[1]).put("charges", p[2])
                    .put("validTime", p[3]).put("validTimeUnit", p[4]));
        }
        return ok().put("type", "0").put("planInfo", plans);
    }

    private JSONObject applyChargePlan(Application a, String planId) throws Exception {
        if (plan(planId) == null) throw new Refused("收费方案不存在: " + planId);
        if (!"0".equals(a.status)) throw new Refused("该申请无需缴费");
        a.planId = planId;
        review(a);
        return ok();
    }

    private static String[] plan(String planId) {
        for (String[] p : PLANS) {
            if (p[0].equals(planId)) return p;
        }
        return null;
    }

    // ---------------------------------------------------------------- certificates

    private void makeCas() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048, random);
        rsaCaKeys = rsa.generateKeyPair();
        X500Name rsaName = new X500Name("C=CN,O=Enrolment Stand-in,CN=Test CA RSA");
        rsaCaCert = toX509(new X509v3CertificateBuilder(rsaName, serial(), new Date(), years(new Date(), 10), rsaName,
                SubjectPublicKeyInfo.getInstance(rsaCaKeys.getPublic().getEncoded()))
                .addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
                .build(new JcaContentSignerBuilder("SHA256WithRSA").build(rsaCaKeys.getPrivate())));

        sm2CaKeys = sm2KeyPair();
        X500Name sm2Name = new X500Name("C=CN,O=Enrolment Stand-in,CN=Test CA SM2");
        sm2CaCert = toX509(new X509v3CertificateBuilder(sm2Name, serial(), new Date(), years(new Date(), 10), sm2Name,
                sm2PublicKeyInfo(((JCEECPublicKey) sm2CaKeys.getPublic()).getQ()))
                .addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign))
                .build(sm2Signer(sm2CaKeys.getPrivate())));
    }

    private KeyPair sm2KeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", bc);
        g.initialize(SM2KeyPairGenerator.GetParameterSpec(), random);
        return g.generateKeyPair();
    }

    private static SubjectPublicKeyInfo sm2PublicKeyInfo(ECPoint q) {
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, SMObjectIdentifiers.SM2),
                q.getEncoded());
    }

    /** SM3WithSM2 through the project's provider ("BC2"). */
    private ContentSigner sm2Signer(final PrivateKey key) throws Exception {
        final Signature sig = Signature.getInstance("SM3WithSM2", bc2);
        sig.initSign(key, random);
        return new ContentSigner() {
            private final ByteArrayOutputStream out = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(SMObjectIdentifiers.SM3WithSM2);
            }

            public OutputStream getOutputStream() {
                return out;
            }

            public byte[] getSignature() {
                try {
                    sig.update(out.toByteArray());
                    return sig.sign();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private X509Certificate toX509(X509CertificateHolder holder) throws Exception {
        return new JcaX509CertificateConverter().setProvider(bc).getCertificate(holder);
    }

    private BigInteger serial() {
        return new BigInteger(63, random).add(BigInteger.ONE);
    }

    private static Date years(Date from, int n) {
        return new Date(from.getTime() + n * 365L * 24 * 3600 * 1000);
    }

    private X500Name subject(Application a) {
        X500NameBuilder b = new X500NameBuilder(BCStyle.INSTANCE);
        b.addRDN(BCStyle.C, "CN");
        b.addRDN(BCStyle.O, "项目" + a.projectId);
        if (a.data.get("certcn") != null) b.addRDN(BCStyle.GIVENNAME, a.data.get("certcn"));
        b.addRDN(BCStyle.CN, String.valueOf(a.data.get("UserName")));
        return b.build();
    }

    private X509Certificate issue(Application a, SubjectPublicKeyInfo key, boolean sign, boolean sm2) throws Exception {
        Date from = new Date();
        String[] plan = plan(a.planId);
        Date to = years(from, plan != null ? Integer.parseInt(plan[3]) : 1);
        X509Certificate ca = sm2 ? sm2CaCert : rsaCaCert;
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                serial(), from, to, subject(a), key)
                .addExtension(X509Extension.basicConstraints, true, new BasicConstraints(false))
                .addExtension(X509Extension.keyUsage, true, new KeyUsage(sign
                        ? KeyUsage.digitalSignature | KeyUsage.nonRepudiation
                        : KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
        ContentSigner signer = sm2 ? sm2Signer(sm2CaKeys.getPrivate())
                : new JcaContentSignerBuilder("SHA256WithRSA").build(rsaCaKeys.getPrivate());
        return toX509(b.build(signer));
    }

    private JSONObject certInstall(Application a, Map<String, String> p) throws Exception {
        checkCode(a, p.get("checkcode"));
        if (!"2".equals(a.status)) throw new Refused("证书状态异常: " + a.status);
        boolean sm2 = "1".equals(p.get("signalgorithm"));
        if (!sm2 && !"0".equals(p.get("signalgorithm"))) throw new Refused("签名算法不正确");
        String req = p.get("certreq");
        if (req == null || req.isEmpty()) {
            return postpone(a, sm2);
        }
        byte[] request = Base64.getDecoder().decode(req);
        String lrainfo;
        if (!sm2) {
            SubjectPublicKeyInfo key = verifiedPkcs10Key(request);
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024, random);
            KeyPair enc = g.generateKeyPair();
            a.certs = new X509Certificate[]{issue(a, key, true, false),
                    issue(a, SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()), false, false)};
            lrainfo = b64(pkcs7(a.certs[0], rsaCaCert)) + "|" + b64(pfx(enc.getPrivate(), a.certs[1], rsaCaCert));
        } else {
            ECPoint q = sm2Point(request);
            KeyPair enc = sm2KeyPair();
            a.certs = new X509Certificate[]{issue(a, sm2PublicKeyInfo(q), true, true),
                    issue(a, sm2PublicKeyInfo(((JCEECPublicKey) enc.getPublic()).getQ()), false, true)};
            lrainfo = a.certs[1].getSerialNumber().toString(16) + "|" + b64(sm2KeyBlob(enc));
        }
        System.out.println("issued for " + a.acceptNo + ": " + a.certs[0].getSubjectX500Principal());
        return certReply(a, lrainfo);
    }

    private JSONObject certReply(Application a, String lrainfo) throws Exception {
        JSONObject r = ok().put("signCert", b64(a.certs[0].getEncoded())).put("encryptCert", b64(a.certs[1].getEncoded()));
        if (lrainfo != null) r.put("lrainfo", lrainfo);
        return r;
    }

    /** Postpone: the last certificates issued to the same certcn again, with the same keys and a new validity. */
    private JSONObject postpone(Application a, boolean sm2) throws Exception {
        X509Certificate[] old = null;
        for (Application o : applications.values()) {
            if (o != a && o.certs != null && String.valueOf(a.data.get("certcn")).equals(o.data.get("certcn"))) old = o.certs;
        }
        if (old == null) throw new Refused("未找到原证书");
        boolean oldSm2 = old[0].getPublicKey() instanceof JCEECPublicKey;
        if (oldSm2 != sm2) throw new Refused("签名算法与原证书不符");
        a.certs = new X509Certificate[]{issue(a, SubjectPublicKeyInfo.getInstance(old[0].getPublicKey().getEncoded()), true, sm2),
                issue(a, SubjectPublicKeyInfo.getInstance(old[1].getPublicKey().getEncoded()), false, sm2)};
        return certReply(a, null);
    }

    private SubjectPublicKeyInfo verifiedPkcs10Key(byte[] request) throws Exception {
        CertificationRequest csr;
        try {
            csr = CertificationRequest.getInstance(request);
        } catch (Exception e) {
            throw new Refused("证书请求格式错误");
        }
        SubjectPublicKeyInfo info = csr.getCertificationRequestInfo().getSubjectPublicKeyInfo();
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.getEncoded()));
        ASN1ObjectIdentifier alg = csr.getSignatureAlgorithm().getAlgorithm();
        Signature sig = Signature.getInstance(alg.getId());
        sig.initVerify(key);
        sig.update(csr.getCertificationRequestInfo().getDEREncoded());
        if (!sig.verify(csr.getSignature().getBytes())) throw new Refused("证书请求签名验证失败");
        return info;
    }

    /** The SM2 request: bit length (4 bytes) and X, Y right-aligned in 64-byte slots; or a SubjectPublicKeyInfo. */
    private static ECPoint sm2Point(byte[] request) throws Refused {
        X9ECParameters sm2 = SMNamedCurves.GetByOid(SMObjectIdentifiers.SM2);
        try {
            if (request.length == 132) {
                BigInteger x = new BigInteger(1, Arrays.copyOfRange(request, 4, 68));
                BigInteger y = new BigInteger(1, Arrays.copyOfRange(request, 68, 132));
                return sm2.getCurve().createPoint(x, y, false);
            }
            byte[] point = SubjectPublicKeyInfo.getInstance(request).getPublicKeyData().getBytes();
            return sm2.getCurve().decodePoint(point);
        } catch (Exception e) {
            throw new Refused("SM2公钥格式错误");
        }
    }

    /** Encryption key pair for an SM2 container: public key (132 bytes) then private key (68 bytes). */
    private static byte[] sm2KeyBlob(KeyPair enc) {
        byte[] blob = new byte[200];
        ECPoint q = ((JCEECPublicKey) enc.getPublic()).getQ();
        blob[2] = 1; // 256 bits
        putSlot(blob, 4, q.getX().toBigInteger());
        putSlot(blob, 68, q.getY().toBigInteger());
        blob[134] = 1;
        putSlot(blob, 136, ((JCEECPrivateKey) enc.getPrivate()).getD());
        return blob;
    }

    private static void putSlot(byte[] blob, int offset, BigInteger v) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 64);
        System.arraycopy(b, b.length - n, blob, offset + 64 - n, n);
    }

    private byte[] pkcs7(X509Certificate... certs) throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificates(new JcaCertStore(Arrays.asList(certs)));
        return gen.generate(new CMSAbsentContent()).getEncoded();
    }

    private byte[] pfx(PrivateKey key, X509Certificate cert, X509Certificate ca) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", bc);
        ks.load(null, null);
        ks.setKeyEntry("encrypt", key, PFX_PASSWORD.toCharArray(), new X509Certificate[]{cert, ca});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PFX_PASSWORD.toCharArray());
        return out.toByteArray();
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
