package com.tellafen.crypto.enroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.enroll.alipay.Result;
import com.tellafen.crypto.enroll.server.ServerManager;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryBySerialRequest;
import com.tellafen.crypto.enroll.server.request.AcceptNoQueryRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallCallBackRequest;
import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.crypto.enroll.server.request.CertRequestGenerateException;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.AcceptInfo;
import com.tellafen.crypto.enroll.server.response.ApplyData;
import com.tellafen.crypto.enroll.server.response.ApplyForm;
import com.tellafen.crypto.enroll.server.response.CertInstallResponse;
import com.tellafen.crypto.enroll.server.response.CertResponseInstallException;
import com.tellafen.crypto.enroll.server.response.ChargePlanResponse;
import com.tellafen.crypto.enroll.server.response.ECCCertResponse;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.enroll.webkit.WKCertEnroll;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.imp.DeviceJobs;
import com.tellafen.crypto.imp.file.DeviceFile;
import com.tellafen.crypto.imp.file.FileTypeConfig;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.sansec.DeviceSanSec;
import com.tellafen.crypto.imp.sansec.SanSecSynManager;
import com.tellafen.crypto.webkit.WKCertManager;
import com.tellafen.crypto.webkit.WKDevice;

import java.io.ByteArrayOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import org2.bouncycastle.asn1.x500.X500Name;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.operator.ContentSigner;
import org2.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org2.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import stubserver.ca.CaServer;

/**
 * The enrolment jobs through OnlineEnroll as ApplyBlankActivity and ApplyActivity call it, against
 * the CA server stand-in, on a soft key store device made as ProviderFile.createFileDevice makes it
 * behind its licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineEnrollTest {

    private CaServer server;
    private Context context;
    private OnlineEnroll client;
    private File deviceFile;

    @Before
    public void setUp() throws Exception {
        server = new CaServer(0);
        server.start();
        context = RuntimeEnvironment.getApplication();
        client = new OnlineEnroll(context, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The form ApplyBlankActivity and ApplyActivity send, with a photo file item. */
    private RequestForm form(String name, String idCard, String openMoney) throws Exception {
        RequestForm rf = new RequestForm();
        rf.SetStringItem("ProjectID", "YOUR_PROJECT_ID");
        rf.SetStringItem("DivID", "个人");
        rf.SetStringItem("UserName", name);
        rf.SetStringItem("OperatorName", name);
        rf.SetStringItem("OperatorPhone", "13800000000");
        rf.SetStringItem("IdentityCard", idCard);
        rf.SetStringItem("appopenmoney", openMoney);
        rf.SetStringItem("TOKENTYPE", "1");
        File photo = File.createTempFile("photo", ".jpg");
        OutputStream os = new FileOutputStream(photo);
        os.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        os.close();
        rf.SetFileItem("photo", photo.getPath());
        return rf;
    }

    /** The check code ApplyBlankActivity computes from the day. */
    private static String dayCode() {
        String date = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
        return date.substring(8, 10) + date.substring(5, 7) + date.substring(2, 4);
    }

    /** A soft key store device as ProviderFile.createFileDevice makes it behind its licence check. */
    private Device softDevice() throws Exception {
        ProviderFile provider = new ProviderFile();
        provider.setContext(context);
        provider.setManager(ProviderManager.Factory.getInstance(context));
        Security.addProvider(new BouncyCastleProvider());
        File dir = new File(context.getFilesDir(), "tellafen");
        dir.mkdirs();
        deviceFile = new File(dir, "dev" + System.nanoTime() + ".keystore");
        KeyStore ks = KeyStore.getInstance("BKS", BouncyCastleProvider.PROVIDER_NAME);
        ks.load(null, ProviderFile.KEYSTORE_PASSWORD.toCharArray());
        OutputStream out = new FileOutputStream(deviceFile);
        ks.store(out, ProviderFile.KEYSTORE_PASSWORD.toCharArray());
        out.close();
        Device device = new DeviceFile(provider, deviceFile.getPath(), new FileTypeConfig(".keystore", FileType.BKS), true);
        device.open();
        device.login("123456");
        return device;
    }

    /** The key entries (certificates with their keys) stored in the device's key store file. */
    private int keyEntries() throws Exception {
        KeyStore ks = KeyStore.getInstance("BKS", BouncyCastleProvider.PROVIDER_NAME);
        InputStream in = new FileInputStream(deviceFile);
        ks.load(in, ProviderFile.KEYSTORE_PASSWORD.toCharArray());
        in.close();
        int n = 0;
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias) && !alias.endsWith("PriKey")) n++;
        }
        return n;
    }

    /**
     * The soft device keeps no SO config (DES with the blank default key can't write it), so
     * ContainerFile.setCert fails after it has stored the certificate: the reply's install ends in
     * this exception, which ApplyBlankActivity takes as installed.
     */
    private static void assertInstalledUpToSoConfig(CertResponseInstallException e) {
        assertEquals("证书回应安装异常", e.getMessage());
    }

    private void callBack(String acceptNo) throws Exception {
        CertInstallCallBackRequest callBack = new CertInstallCallBackRequest();
        callBack.setAcceptNo(acceptNo);
        callBack.setErrorMsg("");
        callBack.setIsSuccess("1");
        client.certInstallCallBack(callBack);
    }

    /** PKCS10CertRequest's RSA steps, signed through the container's signer by signUpdate/signFinal (the ungated steps of Signer.sign). */
    private static String pkcs10(Container container, String subject) throws Exception {
        final Signer signer = container.createSigner("SHA1WithRSA");
        final AlgorithmIdentifier alg = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1WithRSA");
        ContentSigner contentSigner = new ContentSigner() {
            private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return alg;
            }

            public OutputStream getOutputStream() {
                return stream;
            }

            public byte[] getSignature() {
                try {
                    signer.signUpdate(stream.toByteArray());
                    return signer.signFinal();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        byte[] der = new PKCS10CertificationRequestBuilder(X500Name.getInstance(new X500Principal(subject).getEncoded()),
                SubjectPublicKeyInfo.getInstance(container.getPubKey(true))).build(contentSigner).getEncoded();
        return android.util.Base64.encodeToString(der, android.util.Base64.NO_WRAP);
    }

    private CertInstallResponse certInstall(String acceptNo, String code, String algorithm, String req) throws Exception {
        CertInstallRequest request = new CertInstallRequest();
        request.setAcceptNo(acceptNo);
        request.setCheckCode(code);
        request.setCertType("1");
        request.setKeyType("123");
        request.setSignAlgorithm(algorithm);
        request.setCertReq(req);
        return ServerManager.getManager(context, server.getUrl()).certInstall(request);
    }

    private static String givenName(Cert cert) throws Exception {
        return cert.getSubjectDN().getItem("GIVENNAME", 0);
    }

    @Test
    public void applyQueryAndCheckCode() throws Exception {
        List<ApplyForm> columns = client.getApplyForm("YOUR_PROJECT_ID", "0").getFormlist();
        assertEquals("UserName", columns.get(0).getColumnName());
        assertEquals("个人", columns.get(4).getColumnValues().get(0).getCodeName());

        String acceptNo = client.requestNew(form("张三", "110101199001011234", "0"));
        assertTrue(acceptNo, acceptNo.startsWith("04"));
        ApplyData certcn = client.getApplyData(acceptNo, "certcn").getApplyDatas().get(0);
        assertEquals("张三011234", certcn.getColumnData());
        boolean hasIdCard = false;
        for (ApplyData d : client.getApplyDataAll(acceptNo).getApplyDatas()) {
            hasIdCard |= "IdentityCard".equals(d.getColumnName()) && "110101199001011234".equals(d.getColumnData());
        }
        assertTrue(hasIdCard);
        assertEquals(OnlineEnroll.OnlineStatus.UnInstall, client.getStatus(acceptNo));

        AcceptNoQueryRequest query = new AcceptNoQueryRequest();
        query.setProjectID("YOUR_PROJECT_ID");
        query.setOperatorName("张三");
        query.setOperatorPhone("13800000000");
        query.setIdentityCard("110101199001011234");
        query.setBusinessType("04");
        List<AcceptInfo> found = client.acceptNoQuery(query).getInfo();
        assertEquals(1, found.size());
        assertEquals(acceptNo, found.get(0).getAcceptNo());
        assertEquals("2", found.get(0).getCertStatus());

        client.getCkeckCode(acceptNo);
        String code = server.sentCheckCode(acceptNo);
        try {
            client.certInstallCheck(acceptNo, dayCode().equals("000000") ? "111111" : "000000");
            fail("wrong check code accepted");
        } catch (OnlineException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("验证码错误"));
        }
        client.certInstallCheck(acceptNo, code);
    }

    @Test
    public void doNewSm2InstallsTheSignCertificate() throws Exception {
        String acceptNo = client.requestNew(form("李四", "110101199001015678", "0"));
        Device device = softDevice();
        try {
            client.doNew(acceptNo, device, dayCode(), "李四", false);
            fail("installed although the SO config can't be written");
        } catch (CertResponseInstallException e) {
            assertInstalledUpToSoConfig(e);
        }
        assertEquals("李四015678", givenName(device.getSignCert(0)));
        assertEquals(1, keyEntries());
        callBack(acceptNo);
        assertEquals(OnlineEnroll.OnlineStatus.Completed, client.getStatus(acceptNo));

        AcceptNoQueryBySerialRequest bySerial = new AcceptNoQueryBySerialRequest();
        bySerial.setSerialNo(device.getSignCert(0).getSerialNumber().toString(16));
        assertEquals(acceptNo, client.acceptNoQueryBySerial(bySerial).getInfos().get(0).getAcceptNo());
    }

    @Test
    public void doNewRsaIsRefusedAtTheLicenceAndInstallsBehindIt() throws Exception {
        String acceptNo = client.requestNew(form("王五", "110101199001019999", "0"));
        Device device = softDevice();
        try {
            client.doNew(acceptNo, device, dayCode(), "王五", true);
            fail("RSA request signed without a licence");
        } catch (CertRequestGenerateException e) {
            assertTrue(e.getDetailMessage(), e.getDetailMessage().contains("License"));
        }
        Container container = device.createContainer("RSA");
        container.generateKeyPair(1024);
        CertInstallResponse reply = certInstall(acceptNo, dayCode(), "0", pkcs10(container, "CN=王五,C=CN"));
        String[] lra = reply.getLrainfo().split("\\|");
        try {
            new PKCS7AndPFXCertResponse(context, lra[0], lra[1], "123456").install(container);
            fail("installed although the SO config can't be written");
        } catch (CertResponseInstallException e) {
            assertInstalledUpToSoConfig(e);
        }
        assertEquals("王五019999", givenName(device.getSignCert(0)));
        callBack(acceptNo);
        assertEquals(OnlineEnroll.OnlineStatus.Completed, client.getStatus(acceptNo));
    }

    @Test
    public void pfxRepliesInstallTheEncryptionKeyPair() throws Exception {
        String acceptNo = client.requestNew(form("陈二", "110101199001011111", "0"));
        Container container = softDevice().createContainer("RSA");
        container.generateKeyPair(1024);
        String[] lra = certInstall(acceptNo, dayCode(), "0", pkcs10(container, "CN=陈二,C=CN")).getLrainfo().split("\\|");
        final List<String> calls = new ArrayList<String>();
        Container recorder = (Container) Proxy.newProxyInstance(Container.class.getClassLoader(), new Class<?>[] {Container.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName() + (method.getName().equals("setCert") ? " " + args[0] : ""));
                        return null;
                    }
                });
        new PKCS7AndPFXCertResponse(context, lra[0], lra[1], "123456").install(recorder);
        new ECCCertResponse(context, lra[0], lra[1], "123456").install(recorder);
        List<String> oneInstall = Arrays.asList("setCert true", "importKeyPair", "setCert false");
        assertEquals(oneInstall, calls.subList(0, 3));
        assertEquals(oneInstall, calls.subList(3, calls.size()));
    }

    @Test
    public void renewRegainPostponeUnlock() throws Exception {
        Device device = softDevice();
        try {
            client.doNew(client.requestNew(form("赵六", "110101199001012222", "0")), device, dayCode(), "赵六", false);
        } catch (CertResponseInstallException e) {
            assertInstalledUpToSoConfig(e);
        }
        String renew = client.requestRenew(form("赵六", "110101199001012222", "0"));
        try {
            client.doRenew(renew, device, dayCode(), "赵六", false);
        } catch (CertResponseInstallException e) {
            assertInstalledUpToSoConfig(e);
        }
        assertEquals(2, keyEntries());
        String regain = client.requestRegain(form("赵六", "110101199001012222", "0"));
        try {
            client.doRegain(regain, device, dayCode(), "赵六", false);
        } catch (CertResponseInstallException e) {
            assertInstalledUpToSoConfig(e);
        }
        assertEquals(3, keyEntries());

        String postpone = client.requestPostpone(form("赵六", "110101199001012222", "0"));
        client.doPostpone(postpone, dayCode(), device.getSignCert(0).getContainer(), "赵六", false);
        assertEquals(OnlineEnroll.OnlineStatus.Completed, client.getStatus(postpone));

        String unlock = client.requestUnlock(form("赵六", "110101199001012222", "0"));
        assertTrue(unlock, unlock.startsWith("00"));
        client.doUnlock(unlock, dayCode(), device, "654321");
        assertEquals(OnlineEnroll.OnlineStatus.Completed, client.getStatus(unlock));
    }

    @Test
    public void certListGivesTheInstalledApplicationsOfAFullName() throws Exception {
        Device device = softDevice();
        String[] acceptNos = new String[2];
        for (int i = 0; i < acceptNos.length; i++) {
            acceptNos[i] = client.requestNew(form("冯一", "110101199001017777", "0"));
            try {
                client.doNew(acceptNos[i], device, dayCode(), "冯一", false);
            } catch (CertResponseInstallException e) {
                assertInstalledUpToSoConfig(e);
            }
        }
        assertEquals(Arrays.asList(acceptNos), client.getCertList("冯一017777"));
        assertTrue(client.getCertList("无此人000000").isEmpty());
    }

    /** A mobile shield user (PIN 123456) on a device made by createSanSecDevice, registered and logged in. */
    private Device shieldUser(String user) throws Exception {
        ProviderManager pm = DeviceJobs.started(context, "sansec");
        SanSecSynManager shield = new SanSecSynManager(context, true, "tellafen-test", "test-secret");
        pm.setManager(shield);
        Device device = pm.createSanSecDevice(user, shield);
        device.format("123456", user);
        device.login("123456");
        return device;
    }

    @Test
    public void doNewSansecLeavesTheIssuedCertificatesWithTheShield() throws Exception {
        String acceptNo = client.requestNew(form("钱一", "110101199001018888", "0"));
        client.doNew(acceptNo, shieldUser("qianyi"), dayCode(), "钱一", false, "sansec");
        assertEquals("证书已上传服务器", ShadowToast.getTextOfLatestToast());

        // the user's device as the manager lists it again: its certificates are those the shield holds
        Device listed = DeviceJobs.single(ProviderManager.Factory.getInstance(context).listDevice());
        listed.login("123456");
        Container c = listed.listContainer().get(0);
        AcceptNoQueryBySerialRequest bySerial = new AcceptNoQueryBySerialRequest();
        for (boolean sign : new boolean[] {true, false}) {
            assertEquals("钱一018888", givenName(c.getCert(sign)));
            bySerial.setSerialNo(c.getCert(sign).getSerialNumber().toString(16));
            assertEquals(acceptNo, client.acceptNoQueryBySerial(bySerial).getInfos().get(0).getAcceptNo());
        }
        assertFalse(c.getCert(true).getSerialNumber().equals(c.getCert(false).getSerialNumber()));
        DeviceJobs.signs(c, "SM3WithSM2", "signed by the mobile shield".getBytes());

        assertTrue(client.userRegCheck("sunyi"));
        assertEquals(2, ProviderManager.Factory.getInstance(context).listDevice().size());
    }

    @Test
    public void doNewSansecStopsWhenTheShieldRefusesTheCertificates() throws Exception {
        String acceptNo = client.requestNew(form("周二", "110101199001019090", "0"));
        final Device device = shieldUser("zhouer");
        // the user's key leaves this device while the CA issues the certificates
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().endsWith("/certInstall.action")) {
                    ((DeviceSanSec) device).getManager().deleteKey("zhouer");
                }
                byte[] body = new URL("http://127.0.0.1:" + server.getPort() + exchange.getRequestURI()).openStream().readAllBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        relay.start();
        try {
            new OnlineEnroll(context, "http://127.0.0.1:" + relay.getAddress().getPort() + "/app/interface")
                    .doNew(acceptNo, device, dayCode(), "周二", false, "sansec");
            fail("certificates recorded for a user whose key is gone");
        } catch (CertRequestGenerateException e) {
            assertEquals("在线申办异常: 请先注册", e.getDetailMessage());
        } finally {
            relay.stop(0);
        }
    }

    @Test
    public void chargePlanAndUnpaidAlipay() throws Exception {
        String acceptNo = client.requestNew(form("孙七", "110101199001013333", "1"));
        assertEquals(OnlineEnroll.OnlineStatus.UnPay, client.getStatus(acceptNo));
        ChargePlanResponse plans = client.getChargePlan(acceptNo);
        assertEquals("0", plans.getType());
        assertEquals("P1", plans.getPlanInfo().get(0).getPlanID());
        Result paid = client.alipay(new Handler(Looper.getMainLooper()), plans.getPlanInfo().get(0).getPlanName(), 100f, 100f);
        assertTrue(!paid.isPaid());
        assertEquals(OnlineEnroll.OnlineStatus.UnPay, client.getStatus(acceptNo));
        client.applyChargePlan(acceptNo, "P1");
        assertEquals(OnlineEnroll.OnlineStatus.UnInstall, client.getStatus(acceptNo));

        ChargePlanResponse licences = client.getChargePlan(client.requestNew(form("周八", "110101199001014444", "0")));
        assertEquals("1", licences.getType());
        assertEquals(9, licences.getLisenceNum());
    }

    @Test
    public void sampleResponseMainsPrintSubjectAndAlias() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            ECCCertResponse.main(new String[0]);
            PKCS7AndPFXCertResponse.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String[] lines = buf.toString("UTF-8").split("\n");
        assertTrue(lines[0], lines[0].startsWith("SignCert: ") && lines[0].contains("CN=test4"));
        assertEquals(lines[0], lines[2]);
        assertEquals(lines[1], lines[3]);
    }

    @Test
    public void webkitEnrolmentTriesTheRequestAndInstallsTheReply() throws Exception {
        System.setProperty("tellafen.online.url", server.getUrl()); // the setting that points it at the stand-in
        WKCertEnroll wk = new WKCertEnroll(context);
        assertEquals("IdentityCard", wk.getApplyForm("YOUR_PROJECT_ID", "0").getFormlist().get(1).getColumnName());
        String acceptNo = wk.requestNew(form("吴九", "110101199001015555", "0"));

        Device device = softDevice();
        try {
            new WKCertManager(context, null);
            fail("page manager made without a licence");
        } catch (CryptoException expected) {
        }
        // the page's manager as its constructor leaves it before the refused licence
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        WKCertManager manager = (WKCertManager) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, WKCertManager.class);
        Field managerContext = WKCertManager.class.getDeclaredField("context");
        managerContext.setAccessible(true);
        managerContext.set(manager, context);
        WKDevice wkDevice = new WKDevice(manager, device);
        assertNull(wk.createCertRequest(wkDevice, "RSA", 1024, "PKCS10", "CN=吴九,C=CN"));
        assertEquals("生成证书请求异常", manager.getError());

        Field current = WKCertEnroll.class.getDeclaredField("currentContainer");
        current.setAccessible(true);
        Container container = (Container) current.get(wk);
        CertInstallResponse reply = certInstall(acceptNo, dayCode(), "0", pkcs10(container, "CN=吴九,C=CN"));
        manager.setError("");
        wk.installCertResponse("PKCS7_A_PFX", reply.getLrainfo());
        assertEquals("证书回应安装异常", manager.getError());
        assertEquals("吴九015555", givenName(device.getSignCert(0)));
    }

    @Test
    public void faultsBecomeOnlineExceptions() throws Exception {
        String acceptNo = client.requestNew(form("郑十", "110101199001016666", "0"));
        // the server refuses: an unknown accept number, a wrong check code on install
        try {
            client.getStatus("04999999999999");
            fail("unknown accept number answered");
        } catch (OnlineException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("受理号不存在"));
        }
        try {
            client.doNew(acceptNo, softDevice(), "000000".equals(dayCode()) ? "111111" : "000000", "郑十", false);
            fail("wrong check code accepted");
        } catch (CertRequestGenerateException e) {
            assertTrue(e.getDetailMessage(), e.getDetailMessage().contains("验证码错误"));
        }
        // no server at all, a server error (HTTP 500), a reply that is not JSON
        ServerSocket free = new ServerSocket(0);
        final int port = free.getLocalPort();
        free.close();
        assertRefused(new OnlineEnroll(context, "http://127.0.0.1:" + port + "/app"), "尝试重复发生请求失败");
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                boolean error = exchange.getRequestURI().getPath().startsWith("/error");
                byte[] body = (error ? "internal error" : "{\"success\":\"true\",\"certStatus\":").getBytes("UTF-8");
                exchange.sendResponseHeaders(error ? 500 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        broken.start();
        try {
            String base = "http://127.0.0.1:" + broken.getAddress().getPort();
            assertRefused(new OnlineEnroll(context, base + "/error"), "HTTP 500");
            assertRefused(new OnlineEnroll(context, base + "/malformed"), "JSON");
        } finally {
            broken.stop(0);
        }
    }

    private static void assertRefused(OnlineEnroll enroll, String part) {
        try {
            enroll.getStatus("04000000000001");
            fail("no OnlineException");
        } catch (OnlineException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(part));
        }
    }
}
