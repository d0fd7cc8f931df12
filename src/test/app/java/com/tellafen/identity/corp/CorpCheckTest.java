/*
 * Drives the company check under Robolectric against the IdentityServer stub. The host's start
 * leads to CorpAuthActivity, where the company form, the bank picked from the server's list and a
 * licence photo are filled in. legalPerson then runs the full person check, and the end page's
 * intent is handed back to the same form with newIntent. MoneyAuthActivity takes the deposit
 * amount the stub recorded for ACCOUNT, and the result lands on the host. Further tests cover the
 * older CorpActivity/MoneyActivity/BankActivity path, the form's and deposit page's error
 * branches, and SecondVerifyCorpManager on issued and unknown codes. Taps go through tap, which
 * sleeps first so the pages' wall-clock double-click guard lets every tap through.
 */
package com.tellafen.identity.corp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellafen.identity.AllMessageActivity;
import com.tellafen.identity.FaceLiveActivity;
import com.tellafen.identity.HTSdkEndActivity;
import com.tellafen.identity.IdentityActivity;
import com.tellafen.identity.OCRMessageActivity;
import com.tellafen.identity.R;
import com.tellafen.identity.TxSDKActivity;
import com.tellafen.identity.corp.context.BankActivity;
import com.tellafen.identity.corp.context.CorpActivity;
import com.tellafen.identity.corp.context.CorpAuthActivity;
import com.tellafen.identity.corp.context.MoneyActivity;
import com.tellafen.identity.corp.context.MoneyAuthActivity;
import com.tellafen.identity.Interface.SecondVerifyCorpManager;
import com.tellafen.identity.model.CorpInfoModel;
import com.ui.card.TRCardScan;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.identity.IdentityServer;

import static com.tellafen.identity.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The company check from the host's start of IdentityActivity (the company action) to the result it gets;
 * the older flow; SecondVerifyCorpManager on the code it got; the faults of their branches. */
@RunWith(RobolectricTestRunner.class)
public class CorpCheckTest {
    /**
     * Company name and codes typed into the form. The last character of USCC is its check
     * character, which the refused test replaces to cause a check error.
     */
    static final String CORP = "北京测试科技有限公司", USCC = "911101051234567883", OCC = "12345678-8";
    /**
     * ACCOUNT is the key server.corp.deposit uses to look up the amount the stub paid in. The
     * legal person is the card holder with VALID_ID.
     */
    static final String ACCOUNT = "11050162540000000123", PERSON_ID = VALID_ID;
    /**
     * A new stub per test; its corp part holds the deposits made during the test.
     */
    IdentityServer server;

    @Before
    public void setUp() throws Exception {
        server = device();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void companyCheckComesBackToTheHost() throws Exception {
        // The host starts with the company action instead of the person one.
        Activity host = Robolectric.buildActivity(IdentityActivity.class, new Intent()
                .putExtra("ITT_VERIFY_TYPE", "com.tellafen.identity.CORP_VERIFY")
                .putExtra("interface_appID", APP_ID).putExtra("interface_appMacKey", MAC_KEY)).setup().get();
        // The controller is kept so the end page's return intent can reach this same
        // CorpAuthActivity through newIntent.
        ActivityController<CorpAuthActivity> cc = Robolectric.buildActivity(CorpAuthActivity.class, next(host, CorpAuthActivity.class)).setup();
        CorpAuthActivity corp = cc.get();
        fillCompany(corp, "中国建设银行");

        set(corp, R.id.corp_corpname_et, " ");
        // A name of only a space is rejected with a toast, and no TxSDKActivity is started.
        tap(corp, R.id.corp_auth_tv);
        assertEquals("请输入企业名称", ShadowToast.getTextOfLatestToast());
        assertNull(next(corp, TxSDKActivity.class));

        set(corp, R.id.corp_corpname_et, CORP);
        tap(corp, R.id.corp_auth_tv);
        Intent legal = next(corp, TxSDKActivity.class);
        // The latest toast is the assertion message, so a refused form shows why.
        assertTrue(ShadowToast.getTextOfLatestToast(), legal != null);
        // ITT_TYPE 2 marks a legal-person scan started from the company form; the default 0 would
        // mean the extra is missing.
        assertEquals(2, legal.getIntExtra("ITT_TYPE", 0));
        HTSdkEndActivity end = legalPerson(legal);
        // The legal person passed, and the stub made a deposit to the company account.
        assertEquals(text(end, R.id.failReason), "法人认证通过，已向对公账户打款，请填写打款金额", text(end, R.id.jbresult));
        end.findViewById(R.id.exitapp).performClick();

        // The end page's return intent is handed back to the form, which then finishes and starts
        // MoneyAuthActivity.
        cc.newIntent(next(end, CorpAuthActivity.class));
        assertTrue(corp.isFinishing());
        MoneyAuthActivity money = Robolectric.buildActivity(MoneyAuthActivity.class, next(corp, MoneyAuthActivity.class)).setup().get();
        set(money, R.id.money_money_et, server.corp.deposit(ACCOUNT));
        // The amount typed is the one the stub recorded for ACCOUNT, so the deposit check passes.
        tap(money, R.id.money_next_tv);
        // The host's result is set after an asynchronous server call, so the test polls for it.
        waitFor(() -> shadowOf(host).getResultIntent() != null);

        Intent result = shadowOf(host).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals("0000", result.getStringExtra("returnCode"));
        assertEquals("1001", result.getStringExtra("personReturnCode"));
        assertEquals(CORP, result.getStringExtra("corpname"));
        // The bank picked by name in the list comes back as its code.
        assertEquals("CCB", result.getStringExtra("banktype"));
        assertEquals("张三", result.getStringExtra("fullName"));
        assertEquals(PERSON_ID, result.getStringExtra("cardNumber"));
        assertTrue(host.isFinishing());

        // the host checks the code it got back (SecondVerifyCorpManager, 30001)
        JSONObject again = new SecondVerifyCorpManager(host).getSecondVerifyCorpResult(
                new JSONObject().put("secondVerifyCode", result.getStringExtra("secondVerifyCode")), MAC_KEY, APP_ID);
        // Three fields are joined with "|" so that one assertion compares them all.
        assertEquals("0000", again.getString("returnCode"));
        assertEquals(CORP + "|" + USCC + "|张三", again.getString("corpname") + "|" + again.getString("uscc") + "|" + again.getString("fullName"));
    }

    /** The older flow, CorpActivity (20001) -> MoneyActivity (40001) -> sdk_end_corp; BankActivity forwards the model. */
    @Test
    public void olderCompanyFlowEndsAtTheCorpEndAction() throws Exception {
        // Started with no intent, unlike the newer flow.
        ActivityController<CorpActivity> cc = Robolectric.buildActivity(CorpActivity.class).setup();
        CorpActivity corp = cc.get();
        // The next button before the legal-person check only toasts.
        tap(corp, R.id.corp_next_tv);
        assertEquals("请先完成法人认证", ShadowToast.getTextOfLatestToast());
        tap(corp, R.id.corp_auth_tv);
        HTSdkEndActivity end = legalPerson(next(corp, TxSDKActivity.class));
        assertEquals("认证成功", text(end, R.id.jbresult));
        end.findViewById(R.id.exitapp).performClick();
        // A pause and resume follow the new intent before the next button is checked visible.
        cc.newIntent(next(end, CorpActivity.class)).pause().resume();
        assertEquals(View.VISIBLE, corp.findViewById(R.id.corp_next_tv).getVisibility());

        // View IDs are kept as strings so each ID and its value fit in one String[][]; they are
        // parsed back in the loop.
        String[][] fields = {{"" + R.id.corp_corpname_et, CORP}, {"" + R.id.corp_uscc_et, USCC}, {"" + R.id.corp_occ_et, OCC},
                {"" + R.id.corp_bankaccount_et, ACCOUNT}, {"" + R.id.corp_accountname_et, CORP},
                {"" + R.id.corp_bankname_et, "中国工商银行北京分行"}, {"" + R.id.corp_bankbranch_et, "北京朝阳门支行"},
                {"" + R.id.corp_bankcode_et, "10210000001"}, {"" + R.id.corp_banktype_et, "ICBC"}};
        for (String[] f : fields) {
            set(corp, Integer.parseInt(f[0]), f[1]);
        }
        pickLicence(corp);
        tap(corp, R.id.corp_next_tv);
        // The 11-digit bank code is refused with a toast; the 12-digit one below goes through.
        assertEquals("银行行号校验错误", ShadowToast.getTextOfLatestToast());
        set(corp, R.id.corp_bankcode_et, "102100000013");
        tap(corp, R.id.corp_next_tv);
        // One slot is reused: first for the MoneyActivity intent, then for the end-action intent.
        Intent[] step = {null};
        waitFor(() -> (step[0] = next(corp, MoneyActivity.class)) != null);

        MoneyActivity money = Robolectric.buildActivity(MoneyActivity.class, step[0]).setup().get();
        set(money, R.id.money_money_et, server.corp.deposit(ACCOUNT));
        tap(money, R.id.money_next_tv);
        // Here next matches by action, because the end intent is found through its action and not
        // its class.
        waitFor(() -> (step[0] = next(money, "com.example.activity.ACTION_ENDSDK_CORP.yzq")) != null);
        CorpInfoModel m = (CorpInfoModel) step[0].getSerializableExtra("ITT_MODEL");
        assertEquals("0000|ICBC|102100000013|张三", m.getReturnCode() + "|" + m.getBanktype() + "|" + m.getBankcode() + "|" + m.getFullName());

        // BankActivity is given the model directly; its next button starts the same end action
        // with the model and finishes.
        BankActivity bank = Robolectric.buildActivity(BankActivity.class, new Intent().putExtra("ITT_MODEL", m)).setup().get();
        tap(bank, R.id.identity_bank_next_tv);
        assertEquals(USCC, ((CorpInfoModel) next(bank, "com.example.activity.ACTION_ENDSDK_CORP.yzq").getSerializableExtra("ITT_MODEL")).getUscc());
        assertTrue(bank.isFinishing());
    }

    @Test
    public void companyTheServerRefusesStaysOnTheForm() throws Exception {
        ActivityController<CorpAuthActivity> cc = Robolectric.buildActivity(CorpAuthActivity.class).setup();
        CorpAuthActivity corp = cc.get();
        fillCompany(corp, "招商银行");
        set(corp, R.id.corp_uscc_et, USCC.substring(0, 17) + "4");
        // With one changed check character the legal-person check still runs, but the end page
        // reports the company code error.
        tap(corp, R.id.corp_auth_tv);
        HTSdkEndActivity end = legalPerson(next(corp, TxSDKActivity.class));
        assertEquals("认证失败", text(end, R.id.jbresult));
        assertEquals("统一社会信用代码校验位错误", text(end, R.id.failReason));
        end.findViewById(R.id.exitapp).performClick();
        cc.newIntent(next(end, CorpAuthActivity.class));
        // Back on the form, the page stays open and no deposit page is started.
        assertTrue(!corp.isFinishing() && next(corp, MoneyAuthActivity.class) == null);
        // No deposit was recorded for the account, so the stub refused before paying.
        assertNull(server.corp.deposit(ACCOUNT));
    }

    @Test
    public void bankListUnreachableShowsTheFailure() throws Exception {
        CorpAuthActivity corp = Robolectric.buildActivity(CorpAuthActivity.class).setup().get();
        // Stopping the server after the form is up makes only the bank-list fetch fail.
        server.stop();
        tap(corp, R.id.corp_banktype_tv);
        waitFor(() -> "提交失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // On failure there is a toast but no list dialog.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof AlertDialog));
    }

    /** The deposit page's branches: no code, empty amount, a code the server doesn't know, a legal person under review. */
    @Test
    public void moneyAuthBranches() throws Exception {
        // A model with a personReturnCode but no secondVerifyCode makes the page finish during
        // setup.
        CorpInfoModel model = new CorpInfoModel();
        model.setPersonReturnCode("1001");
        assertTrue(Robolectric.buildActivity(MoneyAuthActivity.class, new Intent().putExtra("ITT_MODEL", model)).setup().get().isFinishing());

        // A code of the right form that the stub never issued; an empty amount is refused first
        // with a toast.
        model.setSecondVerifyCode("0123456789abcdef");
        MoneyAuthActivity money = Robolectric.buildActivity(MoneyAuthActivity.class, new Intent().putExtra("ITT_MODEL", model)).setup().get();
        tap(money, R.id.money_next_tv);
        assertEquals("请输入打款金额", ShadowToast.getTextOfLatestToast());
        set(money, R.id.money_money_et, "0.5");
        tap(money, R.id.money_next_tv);
        // Once the server refuses the code, the page toasts, broadcasts returnCode "0001" and
        // finishes.
        waitFor(money::isFinishing);
        assertEquals("二次验证码无效", ShadowToast.getTextOfLatestToast());
        assertEquals("0001", corpResult().getReturnCode());

        // With personReturnCode "1002" the page broadcasts returnCode "1001" during setup, before
        // any tap.
        model.setPersonReturnCode("1002");
        Robolectric.buildActivity(MoneyAuthActivity.class, new Intent().putExtra("ITT_MODEL", model)).setup();
        assertEquals("1001", corpResult().getReturnCode());
    }

    @Test
    public void secondVerifyOfAnUnknownCompany() throws Exception {
        JSONObject r = new SecondVerifyCorpManager(RuntimeEnvironment.getApplication())
                .getSecondVerifyCorpResult(new JSONObject().put("secondVerifyCode", "feedface"), MAC_KEY, APP_ID);
        assertEquals("0001", r.getString("returnCode"));
        assertNull(new SecondVerifyCorpManager(RuntimeEnvironment.getApplication())
                .getSecondVerifyCorpResult(new JSONObject().put("secondVerifyCode", "feedface"), "wrong-key", APP_ID));
    }

    /** The model of the last company broadcast (string identity_corp_verify_brc). */
    static CorpInfoModel corpResult() {
        // Broadcasts are listed in the order they were sent, so the last is the most recent; an
        // empty list throws here.
        java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.tellafen.identity.CORP_VERIFY", last.getAction());
        return (CorpInfoModel) last.getSerializableExtra("ITT_MODEL");
    }

    /** Types the company, picks the bank from the server's list and the licence photo from the gallery. */
    static void fillCompany(CorpAuthActivity corp, String bank) throws Exception {
        tap(corp, R.id.corp_banktype_tv);
        // The list dialog appears only after the bank list arrives from the server.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog banks = (AlertDialog) ShadowDialog.getLatestDialog();
        int i = 0;
        // Walks the list until an item's text equals the bank name, so that name must be in the
        // server's list.
        while (!banks.getListView().getItemAtPosition(i).toString().equals(bank)) {
            i++;
        }
        // The click needs no view, only the position and an ID equal to the position.
        banks.getListView().performItemClick(null, i, i);
        set(corp, R.id.corp_corpname_et, CORP);
        set(corp, R.id.corp_uscc_et, USCC);
        set(corp, R.id.corp_occ_et, OCC);
        set(corp, R.id.corp_bankaccount_et, ACCOUNT);
        set(corp, R.id.corp_accountname_et, CORP);
        pickLicence(corp);
    }

    /** The licence photo: the popup's gallery choice, answered with a picture file. */
    static void pickLicence(Activity corp) throws Exception {
        tap(corp, R.id.corp_license_im);
        // The popup is held in the page's private field "pop", so it is read by reflection.
        PopupWindow pop = ReflectionHelpers.getField(corp, "pop");
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.pop_corp_pic_ll).performClick();
        // The gallery request is read from the for-result list because receiveResult needs that
        // intent. It is also checked on the started list by its action.
        ShadowActivity.IntentForResult pick = shadowOf(corp).getNextStartedActivityForResult();
        assertTrue(next(corp, Intent.ACTION_GET_CONTENT) != null);
        // A real JPEG in the cache directory, so the page can decode the picture from the file Uri
        // it gets back.
        File f = new File(corp.getCacheDir(), "licence.jpg");
        Bitmap b = Bitmap.createBitmap(200, 140, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(corp).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** The legal person's check: card scan, confirmation, liveness, compare; ends on the result page. */
    static HTSdkEndActivity legalPerson(Intent legal) throws Exception {
        // Same steps as PersonCheckTest.scan and its face part, except that the frame is taken as
        // read with no back press.
        TxSDKActivity tx = Robolectric.buildActivity(TxSDKActivity.class, legal).setup().get();
        tx.findViewById(R.id.BtIDCARD).performClick();
        ShadowActivity.IntentForResult scanIntent = shadowOf(tx).getNextStartedActivityForResult();
        TRCardScan scan = Robolectric.buildActivity(TRCardScan.class, scanIntent.intent).setup().get();
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        shadowOf(camera).invokePreviewCallback(cardFrame("张三", PERSON_ID));
        shadowOf(tx).receiveResult(scanIntent.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        OCRMessageActivity ocr = Robolectric.buildActivity(OCRMessageActivity.class, next(tx, OCRMessageActivity.class)).setup().get();
        ocr.findViewById(R.id.next_message).performClick();
        // The controller is kept so the face page can be paused once the compare page is found.
        ActivityController<FaceLiveActivity> facePage = Robolectric.buildActivity(FaceLiveActivity.class, next(ocr, FaceLiveActivity.class)).setup();
        FaceLiveActivity face = facePage.get();
        SurfaceView preview = face.findViewById(R.id.sfv_preview);
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        Camera front = ReflectionHelpers.getField(face, "mCamera");
        shadowOf(front).invokePreviewCallback(faceFrame(60, 10));
        waitFor(() -> text(face, R.id.tv_fragment_face_notice).equals("请抬头取照"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(front).invokePreviewCallback(faceFrame(60, 30));
        Intent[] compare = {null};
        waitFor(() -> (compare[0] = next(face, AllMessageActivity.class)) != null);
        facePage.pause(); // the user leaves the face page: its tracking thread stops
        AllMessageActivity all = Robolectric.buildActivity(AllMessageActivity.class, compare[0]).setup().get();
        Intent[] endPage = new Intent[1];
        waitFor(() -> (endPage[0] = next(all, HTSdkEndActivity.class)) != null);
        Intent endIntent = endPage[0];
        return Robolectric.buildActivity(HTSdkEndActivity.class, endIntent).setup().get();
    }

    /** The last page started of that class or action (the started pages are one list for the whole app). */
    static Intent next(Activity a, Object page) {
        // page must be a Class or an action String; any other object throws ClassCastException.
        String name = page instanceof Class ? ((Class<?>) page).getName() : (String) page;
        Intent found = null;
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            // Matches by action or component class and keeps the last match, after draining the
            // list.
            if (name.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().equals(name)) {
                found = i;
            }
        }
        return found;
    }

    static void set(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** A tap, half a second after the last one (the corp pages drop double clicks, by the wall clock). */
    static void tap(Activity a, int id) throws InterruptedException {
        // A real 510 ms sleep goes just past the 500 ms window, so two taps in a row both count.
        Thread.sleep(510);
        a.findViewById(id).performClick();
    }
}
