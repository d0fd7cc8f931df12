/*
 * Robolectric tests of the Judge.judge plugin, run from the host's call to the answer it gets
 * back. The main test passes through JudgeActivity, the OCR web page and AuthTipsActivity. It then
 * runs the full person check on fixture camera frames against the IdentityServer from
 * Fixtures.device(), continues through WebBeforeApplyNCActivity and ApplyBlankActivity against
 * CaServer, and hands JudgeActivity's result back to the host. Other tests cover empty arguments,
 * backing out, and end-of-check codes that stop before any application. Each test gets both
 * servers in setUp, and tearDown stops them and the SDK.
 */
package com.quasadex.yizhengqian;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;

import com.quasadex.yizhengqian.activities.ApplyBlankActivity;
import com.quasadex.yizhengqian.activities.JudgeActivity;
import com.quasadex.yizhengqian.activities.StateActivity;
import com.quasadex.yizhengqian.activities.WebBeforeApplyNCActivity;
import com.quasadex.yizhengqian.activities.WebBeforeOCRActivity;
import com.quasadex.yizhengqian.http.MyUrl;
import com.quasadex.yizhengqian.utils.PreferenceUtils;
import com.tellafen.identity.AllMessageActivity;
import com.tellafen.identity.FaceLiveActivity;
import com.tellafen.identity.Fixtures;
import com.tellafen.identity.HTSdkEndActivity;
import com.tellafen.identity.OCRMessageActivity;
import com.tellafen.identity.TxSDKActivity;
import com.tellafen.identity.wk.activity.AuthTipsActivity;
import com.ui.card.TRCardScan;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubserver.ca.CaServer;
import stubserver.identity.IdentityServer;

import static com.quasadex.yizhengqian.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page calls Judge.judge; the app checks the person and applies for the certificate. */
@RunWith(RobolectricTestRunner.class)
public class JudgeJobTest {
    static final String ID = "11010519491231002X";
    private CaServer ca;
    private IdentityServer identity;

    @Before
    public void setUp() throws Exception {
        ca = new CaServer(0);
        ca.start();
        MyUrl.ONLINE_URL = ca.getUrl();
        identity = Fixtures.device();
    }

    @After
    public void tearDown() throws Exception {
        ca.stop();
        identity.stop();
        stopSdk();
    }

    /** The person check from the tips page to its end page's exit (card scan, face steps). */
    static void personCheck(AuthTipsActivity tips) throws Exception {
        tips.findViewById(com.tellafen.identity.R.id.auth_tips_start).performClick();
        TxSDKActivity tx = start(TxSDKActivity.class, next(tips, TxSDKActivity.class));
        ((CheckBox) tx.findViewById(com.tellafen.identity.R.id.identity_agreement_cb)).setChecked(true);
        tx.findViewById(com.tellafen.identity.R.id.BtIDCARD).performClick();
        // The scan is started for a result, so its request is kept to pass the result back later.
        ShadowActivity.IntentForResult scanIntent = nextForResult(tx, TRCardScan.class);
        TRCardScan scan = start(TRCardScan.class, scanIntent.intent);
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        shadowOf(camera).invokePreviewCallback(Fixtures.cardFrame("张三", ID));
        // Results aren't delivered automatically between activities started separately here. The
        // scan's result code and intent are handed to TxSDKActivity by hand.
        shadowOf(tx).receiveResult(scanIntent.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        OCRMessageActivity ocr = start(OCRMessageActivity.class, next(tx, OCRMessageActivity.class));
        ocr.findViewById(com.tellafen.identity.R.id.next_message).performClick();
        // A controller is kept for the face page so it can be paused later.
        ActivityController<FaceLiveActivity> facePage = Robolectric.buildActivity(FaceLiveActivity.class,
                next(ocr, FaceLiveActivity.class)).setup();
        FaceLiveActivity face = facePage.get();
        SurfaceView preview = face.findViewById(com.tellafen.identity.R.id.sfv_preview);
        // surfaceCreated is fired on every registered callback, so the page reacts as it would to
        // a real preview surface.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        Camera front = ReflectionHelpers.getField(face, "mCamera");
        // The first frame should bring the prompt to raise the head. The second frame differs from
        // the first only in its second argument.
        shadowOf(front).invokePreviewCallback(Fixtures.faceFrame(60, 10));
        waitFor(() -> text(face, com.tellafen.identity.R.id.tv_fragment_face_notice).equals("请抬头取照"));
        // Three seconds of looper time pass between the two frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(front).invokePreviewCallback(Fixtures.faceFrame(60, 30));
        Intent[] all = new Intent[1];
        waitFor(() -> (all[0] = next(face, AllMessageActivity.class)) != null);
        // Pausing the face page before the compare page starts keeps its tracking thread from
        // running on during the compare.
        facePage.pause(); // the user leaves the face page: its tracking thread stops
        AllMessageActivity compare = start(AllMessageActivity.class, all[0]);
        Intent[] endPage = new Intent[1];
        waitFor(() -> (endPage[0] = next(compare, HTSdkEndActivity.class)) != null);
        HTSdkEndActivity end = start(HTSdkEndActivity.class, endPage[0]);
        assertEquals("认证成功", text(end, com.tellafen.identity.R.id.jbresult));
        end.findViewById(com.tellafen.identity.R.id.exitapp).performClick();
        // Idling lets the work posted by the exit button run before the caller looks for the next
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void judgeChecksThePersonAndEndsAtTheLicenceRefusal() throws Exception {
        Call host = call("Judge", "judge", "[\"13800000000\",\"张三\",\"" + ID + "\"]");
        assertTrue(host.valid);
        ShadowActivity.IntentForResult toJudge = nextForResult(host.main, JudgeActivity.class);
        // The host starts JudgeActivity with request code 3.
        assertEquals(3, toJudge.requestCode);
        // JudgeActivity is built through a controller so that its finishing state and result can
        // be read at the end.
        ActivityController<JudgeActivity> judge = Robolectric.buildActivity(JudgeActivity.class, toJudge.intent).setup();

        WebBeforeOCRActivity smrz = start(WebBeforeOCRActivity.class, next(judge.get(), WebBeforeOCRActivity.class));
        page(smrz, R.id.wv_web_ocr, "{\"resultCode\":\"0\"}");
        AuthTipsActivity tips = start(AuthTipsActivity.class, next(smrz, AuthTipsActivity.class));
        personCheck(tips);

        // The sdk_end intent is implicit, so the test resolves it to check which activity receives
        // it.
        Intent sdkEnd = shadowOf(tips).getNextStartedActivity();
        assertEquals(WebBeforeApplyNCActivity.class.getName(),
                host.main.getPackageManager().resolveActivity(sdkEnd, 0).activityInfo.name);
        WebBeforeApplyNCActivity xb = start(WebBeforeApplyNCActivity.class, sdkEnd);
        assertTrue(tips.isFinishing());
        page(xb, R.id.wv_web_new, "{\"resultCode\":\"0\"}");
        ApplyBlankActivity apply = start(ApplyBlankActivity.class, next(xb, ApplyBlankActivity.class));
        Intent[] state = new Intent[1];
        waitFor(() -> (state[0] = next(apply, StateActivity.class)) != null);
        String acceptNo = ReflectionHelpers.getField(apply, "acceptNo");
        assertTrue(acceptNo, acceptNo.startsWith("04"));
        // The application's failure shows up in the wkException log as a DeviceException.
        assertTrue(ShadowLog.getLogsForTag("wkException").get(0).msg.contains("DeviceException"));

        StateActivity stateActivity = start(StateActivity.class, state[0]);
        assertEquals("在线业务异常，申请证书失败", text(stateActivity, R.id.state_msg_tv));
        shadowOf(Looper.getMainLooper()).idle();
        // By now JudgeActivity has got the result broadcast and finished.
        assertTrue(judge.get().isFinishing());
        // The result is passed to the host by hand, the same way the scan result was.
        shadowOf(host.main).receiveResult(toJudge.intent, shadowOf(judge.get()).getResultCode(), shadowOf(judge.get()).getResultIntent());
        String shown = host.answer;
        System.out.println("answer: " + shown);
        // The host's answer is "success: " followed by the JSON, so the prefix is removed before
        // parsing.
        JSONObject result = new JSONObject(shown.substring("success: ".length()));
        assertEquals("2", result.getString("resultCode"));
        assertEquals("在线业务异常，申请证书失败", result.getString("resultMsg"));
    }

    @Test
    public void emptyArgumentGivesThePluginsError() throws Exception {
        // Each empty argument gets its own message.
        assertEquals("error: idcard不能为空", call("Judge", "judge", "[\"13800000000\",\"张三\",\"\"]").answer);
        assertEquals("error: name不能为空", call("Judge", "judge", "[\"13800000000\",\"\",\"" + ID + "\"]").answer);
        // An empty telno also leaves the call invalid.
        Call host = call("Judge", "judge", "[\"\",\"张三\",\"" + ID + "\"]");
        assertEquals("error: telno不能为空", host.answer);
        assertFalse(host.valid);
        // A refused call never starts JudgeActivity.
        assertEquals(null, nextForResult(host.main, JudgeActivity.class));
    }

    @Test
    public void backingOutGivesResultCodeMinusOne() throws Exception {
        Call host = call("Judge", "judge", "[\"13800000000\",\"张三\",\"" + ID + "\"]");
        ShadowActivity.IntentForResult toJudge = nextForResult(host.main, JudgeActivity.class);
        ActivityController<JudgeActivity> judge = Robolectric.buildActivity(JudgeActivity.class, toJudge.intent).setup();
        ActivityController<WebBeforeOCRActivity> smrz = Robolectric.buildActivity(WebBeforeOCRActivity.class,
                next(judge.get(), WebBeforeOCRActivity.class)).setup();
        // JudgeActivity is stopped while the OCR page is on top, as on a device.
        judge.pause().stop();
        smrz.get().onBackPressed();
        smrz.pause().stop().destroy();
        // Bringing JudgeActivity back with no result broadcast runs its onRestart, which cancels
        // and finishes it.
        judge.restart().start().resume();
        assertTrue(judge.get().isFinishing());
        shadowOf(host.main).receiveResult(toJudge.intent, shadowOf(judge.get()).getResultCode(), shadowOf(judge.get()).getResultIntent());
        // The host reports a cancelled JudgeActivity as resultCode "-1".
        assertEquals("success: {\"resultCode\":\"-1\"}", host.answer);
    }

    /** What the identity check's end sends by the sdk_end action, with its result code. */
    static Intent sdkEnd(String returnCode) {
        // The action string is the one the sdk_end action uses here. jbResult carries the code
        // under test and a secondVerifyCode of "a1".
        return new Intent("com.example.activity.ACTION_ENDSDK.yzq").putExtra("fullName", "张三").putExtra("cardNumber", ID)
                .putExtra("jbResult", "{\"returnCode\":\"" + returnCode + "\",\"returnMessage\":\"\",\"secondVerifyCode\":\"a1\"}");
    }

    @Test
    public void checkNotPassedEndsAtStateWithoutApplying() throws Exception {
        call("Judge", "judge", "[\"13800000000\",\"张三\",\"" + ID + "\"]");
        // Return code 1001 leads to manual review: state "3", with secondVerifyCode saved to
        // preferences.
        WebBeforeApplyNCActivity review = start(WebBeforeApplyNCActivity.class, sdkEnd("1001"));
        Intent state = next(review, StateActivity.class);
        assertEquals("3", state.getStringExtra("resultCode"));
        assertEquals("等待人工审核", text(start(StateActivity.class, state), R.id.state_msg_tv));
        assertEquals("a1", PreferenceUtils.getString("secondVerifyCode", ""));
        // Return code 2001 is a failed check. The page finishes and starts no ApplyBlankActivity.
        WebBeforeApplyNCActivity failed = start(WebBeforeApplyNCActivity.class, sdkEnd("2001"));
        assertEquals("身份认证失败", next(failed, StateActivity.class).getStringExtra("resultMsg"));
        assertTrue(failed.isFinishing());
        assertEquals(null, next(failed, ApplyBlankActivity.class));
    }
}
