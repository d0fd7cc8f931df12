/*
 * Walks the person check under Robolectric. IdentityActivity starts TxSDKActivity, and the
 * TRCardScan camera is fed a card frame. OCRMessageActivity confirms the card, FaceLiveActivity
 * tracks a face, AllMessageActivity compares against the IdentityServer stub, and HTSdkEndActivity
 * hands the result to the host. Robolectric records started intents instead of running them, so
 * each page is built from the intent its predecessor started; the static helpers here do this and
 * are also used by OtherJobsTest. The static fields lastTx and faceLive keep the last
 * TxSDKActivity and face page controller, so a test can read or pause them after a helper returns.
 */
package com.tellafen.identity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;

import com.ui.card.TRCardScan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.identity.IdentityServer;

import static com.tellafen.identity.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The person check, from the host's start of IdentityActivity to the result it gets back. */
@RunWith(RobolectricTestRunner.class)
public class PersonCheckTest {
    /**
     * Replaced before every test by setUp.
     */
    private IdentityServer server;

    @Before
    public void setUp() throws Exception {
        server = device();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the page that the intent names, as Android would, and brings it to the front. */
    static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() takes the page through create, start, resume and visible, so its views exist and
        // its click handlers work.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The page of class c that was started (the started pages are one list for the whole app). */
    static Intent next(Activity a, Class<?> c) {
        // Every started intent is drained, and the last match is kept. Intents of other classes
        // are lost, so two calls to next on one list can't both find something.
        Intent found = null;
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            // Intents with only an action and no component don't match.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                found = i;
            }
        }
        return found;
    }

    /** From the host's start to the OCR confirmation page, with a card of the given number. */
    static OCRMessageActivity scanCard(Activity host, String num) {
        // Uses the TxSDKActivity intent the host started and a card frame for name "张三", and
        // returns the confirmation page built from what scan gives back.
        return start(OCRMessageActivity.class, scan(next(host, TxSDKActivity.class), cardFrame("张三", num)));
    }

    /** TxSDKActivity started with the intent; its scan screen is shown the frame; the page it starts next. */
    static Intent scan(Intent txIntent, byte[] frame) {
        // A new TxSDKActivity is started from the intent, and its card button starts TRCardScan
        // for a result.
        TxSDKActivity tx = start(TxSDKActivity.class, txIntent);
        tx.findViewById(R.id.BtIDCARD).performClick();
        ShadowActivity.IntentForResult scanIntent = nextForResult(tx, TRCardScan.class);
        TRCardScan scan = start(TRCardScan.class, scanIntent.intent);
        // The scan page's private camera gets the frame through the shadow's preview callback, as
        // if the camera had produced it.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        // A frame the page couldn't read leaves it open; pressing back ends it so a result code
        // and intent exist to hand on.
        if (!scan.isFinishing()) {
            scan.onBackPressed();
        }
        // receiveResult delivers the scan's result to TxSDKActivity as the system would. Without
        // it TxSDKActivity never learns about the card.
        shadowOf(tx).receiveResult(scanIntent.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // Kept so a test can read the TxSDKActivity result text after scan returns null.
        lastTx = tx;
        // Null when no confirmation page was started, as with the blank frame.
        return next(tx, OCRMessageActivity.class);
    }

    /**
     * Overwritten by every scan call, so it is read only straight after one.
     */
    static TxSDKActivity lastTx;

    /** The page of class c that was started for a result, or null. */
    static ShadowActivity.IntentForResult nextForResult(Activity a, Class<?> c) {
        // Returns the first match. Entries before it are consumed and lost; entries after it stay
        // in the list.
        for (ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult(); i != null;
             i = shadowOf(a).getNextStartedActivityForResult()) {
            if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(c.getName())) {
                return i;
            }
        }
        return null;
    }

    static Activity host() {
        // The host's start: the person action as ITT_VERIFY_TYPE, the credentials and a phone
        // number.
        Intent intent = new Intent().putExtra("ITT_VERIFY_TYPE", "com.tellafen.identity.PERSON_VERIFY")
                .putExtra("interface_appID", APP_ID).putExtra("interface_appMacKey", MAC_KEY).putExtra("telno", "13800000000");
        return start(IdentityActivity.class, intent);
    }

    static ActivityController<FaceLiveActivity> faceLive;

    static FaceLiveActivity faceLive(Intent intent) {
        // The controller is kept in a static field so the test can pause the face page later and
        // stop its tracking thread.
        faceLive = Robolectric.buildActivity(FaceLiveActivity.class, intent).setup();
        FaceLiveActivity face = faceLive.get();
        SurfaceView preview = face.findViewById(R.id.sfv_preview);
        // Each surface callback is called by hand so the page runs its surfaceCreated code, which
        // sets up mCamera.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        return face;
    }

    @Test
    public void personCheckComesBackToTheHost() throws Exception {
        Activity host = host();
        OCRMessageActivity ocr = scanCard(host, VALID_ID);
        assertEquals("张三", text(ocr, R.id.peoplename));
        assertEquals(VALID_ID, text(ocr, R.id.peoplecardnum));
        ocr.findViewById(R.id.next_message).performClick();

        FaceLiveActivity face = faceLive(next(ocr, FaceLiveActivity.class));
        Camera camera = ReflectionHelpers.getField(face, "mCamera");
        // The first face frame brings the prompt. The page's next steps are posted on the main
        // looper, so 3 s of looper time are idled before the second frame.
        shadowOf(camera).invokePreviewCallback(faceFrame(60, 10));
        waitFor(() -> text(face, R.id.tv_fragment_face_notice).equals("请抬头取照"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(camera).invokePreviewCallback(faceFrame(60, 30));
        Intent[] all = new Intent[1];
        // The compare page is started after work that runs off the main thread, so the test polls
        // for it.
        waitFor(() -> (all[0] = next(face, AllMessageActivity.class)) != null);
        faceLive.pause(); // the user leaves the face page: its tracking thread stops
        AllMessageActivity compare = start(AllMessageActivity.class, all[0]);
        Intent[] endPage = new Intent[1];
        waitFor(() -> (endPage[0] = next(compare, HTSdkEndActivity.class)) != null);
        HTSdkEndActivity end = start(HTSdkEndActivity.class, endPage[0]);
        // failReason is the assertion message, so a failure shows the reason the page gave.
        assertEquals(text(end, R.id.failReason), "认证成功", text(end, R.id.jbresult));
        end.findViewById(R.id.exitapp).performClick();
        // Runs the main-looper tasks queued by the exit click, which set the host's result.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent result = shadowOf(host).getResultIntent();
        assertEquals("张三", result.getStringExtra("fullName"));
        assertEquals(VALID_ID, result.getStringExtra("cardNumber"));
        // jbResult is a JSON string; checking the substring avoids parsing it.
        assertTrue(result.getStringExtra("jbResult").contains("\"returnCode\":\"0000\""));
        assertTrue(host.isFinishing());
    }

    @Test
    public void invalidIdNumberEndsAtVerifyState() {
        // BAD_ID fails the check digit, so the confirmation page starts VerifyStateActivity
        // instead of the face step.
        OCRMessageActivity ocr = scanCard(host(), BAD_ID);
        ocr.findViewById(R.id.next_message).performClick();
        VerifyStateActivity state = start(VerifyStateActivity.class, next(ocr, VerifyStateActivity.class));
        assertEquals("认证失败", text(state, R.id.jbresult));
        assertEquals("身份证号码校验位错误", text(state, R.id.failReason));
    }

    @Test
    public void pictureWithoutCardIsNotRead() {
        // A blank frame holds no card. No confirmation page is started, so scan returns null, and
        // the message is read from lastTx.
        Intent ocr = scan(next(host(), TxSDKActivity.class), blank(235));
        assertEquals(null, ocr);
        assertEquals("拍照点击返回或者引擎过期\n", text(lastTx, R.id.textViewResult));
    }

    @Test
    public void cardPhotoIsKeptInTheAppsOwnFiles() {
        String takeimg = scan(next(host(), TxSDKActivity.class), cardFrame("张三", VALID_ID)).getStringExtra("takeimg");
        // The photo path must begin with the app's files directory followed by "/".
        assertTrue(takeimg, takeimg.startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/"));
    }

    @Test
    public void failedSecondCheckStaysOnTheCardPage() {
        OCRMessageActivity ocr = scanCard(host(), VALID_ID);
        // The server stops after the confirmation page is up, so only its check on the next tap
        // fails. No face page is started and the page stays open.
        server.stop();
        ocr.findViewById(R.id.next_message).performClick();
        assertEquals(null, next(ocr, FaceLiveActivity.class));
        assertTrue(!ocr.isFinishing());
    }

    /** What OCRMessageActivity sends to the face step for the valid card. */
    static Intent toFace() {
        // Same extra keys as OCRMessageActivity's face intent, with the card images as empty
        // strings.
        return new Intent(RuntimeEnvironment.getApplication(), FaceLiveActivity.class).putExtra("name", "张三")
                .putExtra("num", VALID_ID).putExtra("sex", "1").putExtra("cardhead", "").putExtra("cardback", "");
    }

    @Test
    public void faceStepTimesOut() throws Exception {
        FaceLiveActivity face = faceLive(toFace());
        Camera camera = ReflectionHelpers.getField(face, "mCamera");
        shadowOf(camera).invokePreviewCallback(faceFrame(60, 10));
        waitFor(() -> text(face, R.id.tv_fragment_face_notice).equals("请抬头取照"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Moving starttime back changes only the page's own elapsed time, so the second frame
        // finds the limit passed, shows the timeout dialog and starts no compare page.
        face.starttime -= 31000; // the user took 31 s (the page's clock is the wall clock)
        shadowOf(camera).invokePreviewCallback(faceFrame(60, 30));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("认证超时，请重新认证", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, next(face, AllMessageActivity.class));
        // Pausing stops the tracking thread so it doesn't run on into later tests.
        faceLive.pause();
    }

    @Test
    public void serverDownTakesTheConnectionFailurePath() throws Exception {
        // The port is read before stop so a plain socket can bind the same one.
        int port = server.port();
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllMessageActivity.class).putExtra("name", "张三")
                .putExtra("cardnum", VALID_ID).putExtra("cardhead", "").putExtra("livehead", "");
        // AllMessageActivity is started here without the earlier pages, so the static credentials
        // are set directly.
        TxSDKActivity.interface_appID = APP_ID;
        TxSDKActivity.interface_appMacKey = MAC_KEY;
        AllMessageActivity all;
        // The ServerSocket never accepts, but connections still complete in its backlog. The
        // request hangs with the waiting text showing until closing the socket makes it fail.
        try (ServerSocket silent = new ServerSocket(port)) { // takes the request and never answers
            all = start(AllMessageActivity.class, intent);
            assertEquals("the page is up while the request waits", "认证中，请稍候···", textOf(all));
        } // the server goes down: the request fails
        // After the close the page's text switches to the connection-failure message, and no end
        // page is started.
        waitFor(() -> textOf(all).equals("与服务器连接失败，请检查网络是否连接"));
        assertEquals(null, next(all, HTSdkEndActivity.class));
    }

    static String textOf(Activity a) {
        // Only fits pages whose content root is a TextView, as AllMessageActivity's is; any other
        // root throws ClassCastException.
        android.view.ViewGroup content = a.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
