package com.tellafen.identity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ui.card.TRCardScan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubserver.identity.IdentityServer;

import static com.tellafen.identity.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the person check, from the host's start of IdentityActivity to the result it gets back. */
@RunWith(RobolectricTestRunner.class)
public class PersonCheckTest {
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
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** The page of class c that was started (the started pages are one list for the whole app). */
    static Intent next(Activity a, Class<?> c) {
        Intent found = null;
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                found = i;
            }
        }
        return found;
    }

    /** From the host's start to the OCR confirmation page, with a card of the given number. */
    static OCRMessageActivity scanCard(Activity host, String num) throws Exception {
        Intent txIntent = next(host, TxSDKActivity.class);
        TxSDKActivity tx = start(TxSDKActivity.class, txIntent);
        tx.findViewById(R.id.BtIDCARD).performClick();
        ShadowActivity.IntentForResult scanIntent = shadowOf(tx).getNextStartedActivityForResult();
        TRCardScan scan = start(TRCardScan.class, scanIntent.intent);
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        shadowOf(camera).invokePreviewCallback(cardFrame("张三", num));
        assertTrue(scan.isFinishing());
        shadowOf(tx).receiveResult(scanIntent.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        return start(OCRMessageActivity.class, next(tx, OCRMessageActivity.class));
    }

    static Activity host() {
        Intent intent = new Intent().putExtra("ITT_VERIFY_TYPE", "com.tellafen.identity.PERSON_VERIFY")
                .putExtra("interface_appID", APP_ID).putExtra("interface_appMacKey", MAC_KEY).putExtra("telno", "13800000000");
        return start(IdentityActivity.class, intent);
    }

    static FaceLiveActivity faceLive(Intent intent) {
        FaceLiveActivity face = start(FaceLiveActivity.class, intent);
        SurfaceView preview = face.findViewById(R.id.sfv_preview);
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
        shadowOf(camera).invokePreviewCallback(faceFrame(60, 10));
        waitFor(() -> text(face, R.id.tv_fragment_face_notice).equals("请抬头取照"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        shadowOf(camera).invokePreviewCallback(faceFrame(60, 30));
        Intent[] all = new Intent[1];
        waitFor(() -> (all[0] = next(face, AllMessageActivity.class)) != null);
        HTSdkEndActivity end = start(HTSdkEndActivity.class, next(start(AllMessageActivity.class, all[0]), HTSdkEndActivity.class));
        assertEquals(text(end, R.id.failReason), "认证成功", text(end, R.id.jbresult));
        end.findViewById(R.id.exitapp).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent result = shadowOf(host).getResultIntent();
        assertEquals("张三", result.getStringExtra("fullName"));
        assertEquals(VALID_ID, result.getStringExtra("cardNumber"));
        assertTrue(result.getStringExtra("jbResult").contains("\"returnCode\":\"0000\""));
        assertTrue(host.isFinishing());
    }
}
