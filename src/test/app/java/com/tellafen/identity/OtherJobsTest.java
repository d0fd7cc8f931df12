/*
 * Drives the agreement page, the external certify app's round trip, the face compare and the
 * second verify under Robolectric against a local IdentityServer stub. Each test gets a new server
 * in setUp, and tearDown stops it; two tests stop it early to reach their failure branches. Pages
 * are started with PersonCheckTest.start. The intents a page launches are read back through next,
 * nextForResult or the shadows and then started as the next page. The external app's answer is
 * simulated by an HTTP request to the stub, whose Location header is turned into the intent that
 * comes back.
 */
package com.tellafen.identity;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.tellafen.identity.Interface.FaceSdkManager;
import com.tellafen.identity.Interface.SecondVerifyManager;
import com.tellafen.identity.util.BitmapManager;
import com.tellafen.identity.v1.context.IdentityActiWeb;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import stubserver.identity.IdentityServer;

import static com.tellafen.identity.Fixtures.*;
import static com.tellafen.identity.PersonCheckTest.next;
import static com.tellafen.identity.PersonCheckTest.scan;
import static com.tellafen.identity.PersonCheckTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agreement page, the Alipay path with its way back, the face SDK and second verify calls. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
    /**
     * Replaced before every test, so no stub state carries over from one test to the next.
     */
    private IdentityServer server;
    /**
     * The package manager of this application is where the certify test registers its resolve
     * info.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = device();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Host intent for TxSDKActivity: "type" picks the flow ("1" for the agreement page, "2" for
     * the path through OCRMessageTestActivity), with the credentials from Fixtures.
     */
    private Intent txIntent(String type) {
        return new Intent(app, TxSDKActivity.class).putExtra("type", type).putExtra("interface_appID", APP_ID)
                .putExtra("interface_appMacKey", MAC_KEY);
    }

    @Test
    public void agreementPageOpensWithTitleAndUrl() {
        // Passing agreementUrl is what makes the agreement row visible.
        TxSDKActivity tx = start(TxSDKActivity.class, txIntent("1").putExtra("agreementUrl", "http://127.0.0.1:18088/agreement.html"));
        assertEquals(View.VISIBLE, tx.findViewById(R.id.identity_agreement_ll).getVisibility());
        // A tap on the card button before agreeing only toasts. nextForResult drains the
        // for-result list without a match and returns null, so no scan page was started.
        tx.findViewById(R.id.BtIDCARD).performClick();
        assertEquals("请先阅读并同意协议", ShadowToast.getTextOfLatestToast());
        assertNull(PersonCheckTest.nextForResult(tx, com.ui.card.TRCardScan.class));

        // The agreement text starts IdentityActiWeb, which must be set up itself before its title
        // and WebView can be checked.
        tx.findViewById(R.id.identity_agreement_tv).performClick();
        IdentityActiWeb web = start(IdentityActiWeb.class, next(tx, IdentityActiWeb.class));
        assertEquals("协议确认", text(web, R.id.identity_acti_web_title_tv));
        WebView view = web.findViewById(R.id.identity_acti_web_webview);
        // The WebView loaded exactly the agreementUrl extra, unchanged.
        assertEquals("http://127.0.0.1:18088/agreement.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void alipayPathAndItsWayBack() throws Exception {
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.eg.android.AlipayGphone";
        alipay.activityInfo.name = "Certify";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://")), alipay);
        // scan runs TxSDKActivity through a card scan and returns the intent it started for
        // OCRMessageActivity. setClass retargets that intent to the test subclass and keeps its
        // extras.
        Intent ocrIntent = scan(txIntent("2"), cardFrame("张三", VALID_ID)).setClass(app, OCRMessageTestActivity.class);
        OCRMessageTestActivity ocr = start(OCRMessageTestActivity.class, ocrIntent);
        ocr.findViewById(R.id.next_message).performClick();
        // A one-element array lets the lambda store what it found, since lambdas capture only
        // effectively final locals.
        Intent[] link = new Intent[1];
        // getNextStartedActivity removes what it returns, so each poll takes the next started page
        // and the wait ends only on one with the alipays scheme.
        waitFor(() -> (link[0] = shadowOf(ocr).getNextStartedActivity()) != null && "alipays".equals(link[0].getScheme()));
        String returnUrl = URLDecoder.decode(link[0].getData().toString().split("url=")[1], "utf-8");
        assertTrue(returnUrl, returnUrl.startsWith("http://127.0.0.1:18088/alipay/certify?bizNo="));

        // the user certifies in Alipay, which sends them back by the app's deep link
        HttpURLConnection conn = (HttpURLConnection) new URL(returnUrl).openConnection();
        // The stub answers 200 and carries the deep link in its Location header. HttpURLConnection
        // follows only 3xx redirects, so the header stays readable here.
        assertEquals(200, conn.getResponseCode());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(conn.getHeaderField("Location")));
        // Resolving the deep link through the package manager checks that the manifest's filter
        // routes it to ZMSdkEndActivity, not only that the page can be started.
        assertEquals(ZMSdkEndActivity.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        ZMSdkEndActivity zm = start(ZMSdkEndActivity.class, back);
        // The result text is filled after the page's own server query, so the test waits until it
        // is non-empty.
        waitFor(() -> text(zm, R.id.jbresult).length() > 0);
        assertEquals("认证成功", text(zm, R.id.jbresult));
        zm.findViewById(R.id.exitapp).performClick();
        // The exit button starts the end action carrying the scanned name and the jbResult JSON.
        Intent end = shadowOf(zm).getNextStartedActivity();
        assertEquals("com.example.activity.ACTION_ENDSDK.yzq", end.getAction());
        assertEquals("张三", end.getStringExtra("fullName"));
        assertEquals("0000", new JSONObject(end.getStringExtra("jbResult")).getString("returnCode"));
    }

    @Test
    public void wayBackWithTheServerDownShowsTheFailure() throws Exception {
        // With the server down before the page starts, its query fails and the failure text is
        // shown.
        server.stop();
        ZMSdkEndActivity zm = start(ZMSdkEndActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("identity://zmsdkend?bizNo=1&certName=x&certNo=" + VALID_ID)));
        waitFor(() -> text(zm, R.id.jbresult).length() > 0);
        assertEquals("认证失败", text(zm, R.id.jbresult));
    }

    @Test
    public void withoutAlipayThePageOffersToInstallIt() throws Exception {
        Intent ocrIntent = scan(txIntent("2"), cardFrame("张三", VALID_ID)).setClass(app, OCRMessageTestActivity.class);
        OCRMessageTestActivity ocr = start(OCRMessageTestActivity.class, ocrIntent);
        ocr.findViewById(R.id.next_message).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "是否下载并安装支付宝完成认证?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void faceSdkCompareAndSecondVerify() throws Exception {
        // One blank 64x64 bitmap, as base64, serves as both the card head and the live picture.
        String photo = BitmapManager.bitmapToBase64(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        JSONObject req = new JSONObject().put("interface_appID", APP_ID).put("interface_appMacKey", MAC_KEY)
                .put("fullName", "张三").put("cardNumber", VALID_ID).put("idPicHead", photo).put("picData", photo);
        // The call returns its JSON on the test thread, and that JSON holds the secondVerifyCode
        // used below.
        JSONObject compare = new FaceSdkManager(app).getFaceSdkCompareResult(req);
        assertEquals("0000", compare.getString("returnCode"));

        // The code from the compare is sent back, and the answer carries the card number of that
        // compare.
        JSONObject second = new SecondVerifyManager(app).getSecondVerifyResult(
                new JSONObject().put("secondVerifyCode", compare.getString("secondVerifyCode")), MAC_KEY, APP_ID);
        assertEquals("0000", second.getString("returnCode"));
        assertEquals(VALID_ID, second.getString("cardNumber"));

        // "0" was not issued by the stub; the answer is still JSON, with a message.
        JSONObject unknown = new SecondVerifyManager(app).getSecondVerifyResult(
                new JSONObject().put("secondVerifyCode", "0"), MAC_KEY, APP_ID);
        assertEquals("二次验证码无效", unknown.getString("returnMessage"));
        // With a MAC key other than MAC_KEY the manager returns null instead of JSON, which sets
        // it apart from the unknown-code case.
        JSONObject wrongMac = new SecondVerifyManager(app).getSecondVerifyResult(
                new JSONObject().put("secondVerifyCode", "0"), "another key", APP_ID);
        assertNull(wrongMac);
    }
}
