/*
 * Robolectric tests that drive the app's plugin entry points through the Host helpers against a
 * local CaServer. They cover signing, the UrlOpener, the SMS-code application on ApplyActivity,
 * the blank page before ApplyBlankActivity, and an application carried through to installing a
 * certificate on a key store the test places itself. Each test begins with a fresh CaServer whose
 * url replaces MyUrl.ONLINE_URL. Several tests call Judge.judge and then store the checked person
 * in preferences, since the application pages read the person from there. The static helpers feed
 * one another: applyBlank returns the acceptNo that installBehindTheLicence enrols with.
 */
package com.quasadex.yizhengqian;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.belvalin.cordova.urlopener.OpenerActivity;
import com.quasadex.yizhengqian.activities.ApplyActivity;
import com.quasadex.yizhengqian.activities.ApplyBlankActivity;
import com.quasadex.yizhengqian.activities.StateActivity;
import com.quasadex.yizhengqian.activities.WebBlankActivity;
import com.quasadex.yizhengqian.http.MyUrl;
import com.quasadex.yizhengqian.utils.CertUtil;
import com.quasadex.yizhengqian.utils.PreferenceUtils;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.server.response.CertResponseInstallException;
import com.tellafen.crypto.imp.file.ProviderFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import stubserver.ca.CaServer;

import static com.quasadex.yizhengqian.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** From the app's launcher: sign, UrlOpener, the SMS-code application, the ?xb page; and the application behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * The ID number is also what the logging test searches for, along with the phone number.
     */
    static final String ID = "11010519491231002X";
    private CaServer ca;

    @Before
    public void setUp() throws Exception {
        ca = new CaServer(0);
        ca.start();
        // MyUrl.ONLINE_URL is static, so each test points the app at its own server before any
        // page reads it.
        MyUrl.ONLINE_URL = ca.getUrl();
    }

    @After
    public void tearDown() throws Exception {
        ca.stop();
        stopSdk();
    }

    /** The person that the identity check passed, as JudgeActivity and WebBeforeApplyNCActivity store it. */
    static void checkedPerson() {
        // These keys are the ones the application pages look up. Without them ApplyBlankActivity
        // makes no application, as blankPageThenApplication shows.
        PreferenceUtils.setString("telno", "13800000000");
        PreferenceUtils.setString("Name", "张三");
        PreferenceUtils.setString("IDCard", ID);
    }

    /** ApplyBlankActivity's run: its application, then the licence refusal shown by StateActivity. */
    static String applyBlank(Intent intent) throws Exception {
        ApplyBlankActivity apply = start(ApplyBlankActivity.class, intent);
        // A one-element array lets the waitFor lambda keep the intent it found, since lambdas can
        // only capture effectively final locals.
        Intent[] state = new Intent[1];
        waitFor(() -> (state[0] = next(apply, StateActivity.class)) != null);
        // resultCode "2" is the refusal state that StateActivity shows after the licence blocks
        // the application.
        assertEquals("2", state[0].getStringExtra("resultCode"));
        return ReflectionHelpers.getField(apply, "acceptNo");
    }

    /** A BKS file device that the run places where the SDK looks, found and opened through the app's manager. */
    static Device placedDevice() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // A "BKS" key store can only be created once the BouncyCastle provider is registered.
        Security.addProvider(new BouncyCastleProvider());
        File dir = new File(ctx.getFilesDir(), "tellafen");
        dir.mkdirs();
        KeyStore ks = KeyStore.getInstance("BKS", BouncyCastleProvider.PROVIDER_NAME);
        // Loading with a null stream creates an empty key store. It is stored with ProviderFile's
        // password so the SDK's file provider can open it.
        ks.load(null, ProviderFile.KEYSTORE_PASSWORD.toCharArray());
        // The file name without its extension, "placed", is the label matched below when the
        // manager lists the devices.
        OutputStream out = new FileOutputStream(new File(dir, "placed.keystore"));
        ks.store(out, ProviderFile.KEYSTORE_PASSWORD.toCharArray());
        out.close();
        for (Device d : CertUtil.getProviderManager(ctx).listDevice()) {
            if (d.getDeviceInfo().getLabel().equals("placed")) {
                // The device is opened and logged in before it is returned, so callers can enrol
                // on it and read certificates straight away.
                d.open();
                d.login("123456");
                return d;
            }
        }
        throw new AssertionError("placed device not listed");
    }

    /** ApplyBlankActivity's steps after the gated createFileDevice, on the placed device: the installed certificate's certG. */
    static String installBehindTheLicence(String acceptNo) throws Exception {
        Device device = placedDevice();
        String date = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
        // In "yyyy年MM月dd日" the year's last two digits sit at 2–3, the month at 5–6 and the day at
        // 8–9, so code is day, month, two-digit year.
        String code = date.substring(8, 10) + date.substring(5, 7) + date.substring(2, 4);
        try {
            // The enrolment must throw. The test fails if doNew returns normally.
            new OnlineEnroll(RuntimeEnvironment.getApplication(), MyUrl.ONLINE_URL).doNew(acceptNo, device, code, "张三", false);
            fail("installed although the SO config can't be written");
        } catch (CertResponseInstallException e) {
            assertEquals("证书回应安装异常", e.getMessage()); // taken as installed by ApplyBlankActivity
        }
        // Despite the exception, a signing certificate is present in slot 0, which is why the
        // exception counts as an installation.
        Cert cert = device.getSignCert(0);
        assertTrue(cert.getCertB64().length() > 0);
        // The certificate's given-name item is what the app stores as certG.
        return cert.getSubjectItem(DN.ID_GIVEN_NAME, 0);
    }

    @Test
    public void applicationBehindTheLicenceInstallsTheCertificate() throws Exception {
        // The plugin's arguments are a JSON array of telno, name and idcard.
        call("Judge", "judge", "[\"13800000000\",\"张三\",\"" + ID + "\"]");
        checkedPerson();
        String acceptNo = applyBlank(new Intent(RuntimeEnvironment.getApplication(), ApplyBlankActivity.class));
        // The expected certG is the name followed by the last six characters of ID.
        assertEquals("张三31002X", installBehindTheLicence(acceptNo));
    }

    @Test
    public void judgeAndApplicationsLogNoIdNumberOrPhone() throws Exception {
        call("Judge", "judge", "[\"13800000000\",\"张三\",\"" + ID + "\"]");
        checkedPerson();
        applyBlank(new Intent(RuntimeEnvironment.getApplication(), ApplyBlankActivity.class));
        ApplyActivity apply = start(ApplyActivity.class, new Intent().putExtra("sealB64", ""));
        apply.findViewById(R.id.tv_apply_send_code).performClick();
        // Waits until the server has recorded a code sent for the acceptNo this ApplyActivity got.
        waitFor(() -> ca.sentCheckCode(ReflectionHelpers.getField(apply, "acceptNo")) != null);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            String line = item.tag + ": " + item.msg;
            // Every log line written so far, from judge to the sent code, is checked; any line
            // holding the ID or the phone fails with that line as the message.
            assertFalse(line, line.contains(ID) || line.contains("13800000000"));
        }
    }

    @Test
    public void signFindsTheCertificateAndTheLicenceRefusesTheSignature() throws Exception {
        call("Judge", "judge", "[\"13800000000\",\"张三\",\"" + ID + "\"]");
        checkedPerson();
        // Storing certG lets sign find the certificate installed behind the licence.
        PreferenceUtils.setString("certG", installBehindTheLicence(applyBlank(new Intent(RuntimeEnvironment.getApplication(), ApplyBlankActivity.class))));
        // The single argument is a JSON string whose content is itself a JSON object with a data
        // field.
        Call host = call("Judge", "sign", "[\"{\\\"data\\\":\\\"合同001\\\"}\"]");
        assertTrue(host.valid);
        String shown = host.answer;
        assertTrue(shown, shown.startsWith("error: 签名异常") && shown.endsWith("未设置License,或License错误"));
    }

    @Test
    public void signWithoutCertificateOrJsonGivesTheError() throws Exception {
        Call host = call("Judge", "sign", "[\"{\\\"data\\\":\\\"合同001\\\"}\"]");
        // Non-empty data with no certificate installed gives the missing-certificate error.
        assertEquals("error: 数字证书不存在", host.answer);
        host = call("Judge", "sign", "[\"\"]");
        // An empty argument is refused with the telno message, and the call is marked invalid.
        assertEquals("error: telno不能为空", host.answer);
        assertFalse(host.valid);
    }

    @Test
    public void urlOpenerShowsTheUrl() throws Exception {
        Call host = call("UrlOpener", "open", "[\"http://127.0.0.1/help.html\"]");
        assertTrue(host.valid);
        OpenerActivity opener = start(OpenerActivity.class, next(host.main, OpenerActivity.class));
        assertEquals("http://127.0.0.1/help.html", text(opener, R.id.opener_url_tv));
        assertEquals("http://127.0.0.1/help.html", shadowOf((WebView) opener.findViewById(R.id.opener_web)).getLastLoadedUrl());
        // An unknown action is invalid and starts no OpenerActivity.
        host = call("UrlOpener", "anything", "[\"\"]");
        assertFalse(host.valid);
        assertEquals(null, next(host.main, OpenerActivity.class));
    }

    @Test
    public void smsCodeIsCountedDownAndTheTypedCodeGoesOnToTheApplication() throws Exception {
        call("Judge", "judge", "[\"13800000000\",\"张三\",\"" + ID + "\"]");
        checkedPerson();
        ApplyActivity apply = start(ApplyActivity.class, new Intent().putExtra("sealB64", ""));
        assertEquals("13800000000", text(apply, R.id.tv_apply_phone));
        apply.findViewById(R.id.tv_apply_next).performClick();
        // Pressing next before any code is typed only shows a toast.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

        apply.findViewById(R.id.tv_apply_send_code).performClick();
        // Idling runs the countdown's first tick, so the button shows 60 seconds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("60秒后重新发送", text(apply, R.id.tv_apply_send_code));
        // After 10 seconds of looper time the count reads 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("50秒后重新发送", text(apply, R.id.tv_apply_send_code));
        String[] sms = new String[1];
        waitFor(() -> (sms[0] = ca.sentCheckCode(ReflectionHelpers.getField(apply, "acceptNo"))) != null);

        ((EditText) apply.findViewById(R.id.et_apply_code)).setText(sms[0].equals("000000") ? "111111" : "000000");
        apply.findViewById(R.id.tv_apply_next).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) apply.findViewById(R.id.et_apply_code)).setText(sms[0]);
        apply.findViewById(R.id.tv_apply_next).performClick();
        // The right code gets past the check; the application then fails on the device, and the
        // toast shows DeviceException.
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("DeviceException"));

        // Another 60 seconds, 70 in all, runs the countdown out and restores the button text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取验证码", text(apply, R.id.tv_apply_send_code));
    }

    @Test
    public void applicationSuccessHidesTheDialogAndShowsTheCertificate() throws Exception {
        call("Judge", "judge", "[\"13800000000\",\"张三\",\"" + ID + "\"]");
        ApplyActivity apply = start(ApplyActivity.class, new Intent().putExtra("sealB64", ""));
        // This sets the field that the success path forwards to StateActivity as certB64.
        ReflectionHelpers.setField(apply, "signCertB64", "MIIB");
        apply.showMyDialog();
        // The broadcast is limited to the app's package and must carry the activity's own
        // broadcastToken to be accepted.
        apply.sendBroadcast(new Intent("apply.success").setPackage(apply.getPackageName())
                .putExtra("token", (String) ReflectionHelpers.getField(apply, "broadcastToken")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("MIIB", next(apply, StateActivity.class).getStringExtra("certB64"));
    }

    @Test
    public void blankPageThenApplication() throws Exception {
        call("Judge", "judge", "[\"13800000000\",\"张三\",\"" + ID + "\"]");
        WebBlankActivity xb = start(WebBlankActivity.class, new Intent().putExtra("sealB64", "c2VhbA=="));
        // resultCode "1" leaves the page open; only "0" moves on to ApplyBlankActivity.
        page(xb, R.id.wv_web_new, "{\"resultCode\":\"1\"}");
        assertFalse(xb.isFinishing());
        page(xb, R.id.wv_web_new, "{\"resultCode\":\"0\"}");
        Intent toApply = next(xb, ApplyBlankActivity.class);
        // The seal given to the blank page is passed on unchanged.
        assertEquals("c2VhbA==", toApply.getStringExtra("sealB64"));

        ApplyBlankActivity nobody = start(ApplyBlankActivity.class, toApply);
        // After a second with no checked person stored, ApplyBlankActivity has still not reached
        // StateActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, next(nobody, StateActivity.class)); // no checked person: no application
        checkedPerson();
        // With the person stored, the same intent leads to an application whose acceptNo begins
        // with "04".
        assertTrue(applyBlank(toApply).startsWith("04"));
    }
}
