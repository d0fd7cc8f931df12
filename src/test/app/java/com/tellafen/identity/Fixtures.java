package com.tellafen.identity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.identity.IdentityServer;

import static org.robolectric.Shadows.shadowOf;

/** The device, the identity server stand-in and the pictures (card, face frames) the tests feed in. */
public final class Fixtures {
    public static final String APP_ID = "identity-app-01";
    public static final String MAC_KEY = "identity-mac-key-01";
    public static final String VALID_ID = "11010519491231002X";
    static final String BAD_ID = "110105194912310021";
    static final int W = 640, H = 480;

    private Fixtures() {
    }

    /** A phone with a back and a front camera, storage, camera permission and playable prompts; the server. */
    public static IdentityServer device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Camera ids 0 and 1, each facing the way its id gives: a back and a front camera.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // These statics survive between tests, so every test starts from the same values
        // (serverDownTakesTheConnectionFailurePath sets them).
        TxSDKActivity.interface_appID = "";
        TxSDKActivity.interface_appMacKey = "";
        // The port is fixed and the last test's server may still hold it: up to 600 sleeps of 100
        // ms, about 60 s, then the bind error is thrown.
        for (int i = 0; ; i++) {
            try {
                return new IdentityServer(18088, APP_ID, MAC_KEY).start();
            } catch (java.net.BindException busy) {
                if (i == 600) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    /** An NV21 frame of a card's front: the field strip (stubs com.idcard.CardImage) and a grey head photo. */
    public static byte[] cardFrame(String name, String num) {
        // NV21: a 640×480 luma plane of 307200 bytes, then 153600 chroma bytes.
        byte[] f = blank(235);
        byte[] text = (name + "|男|汉|19491231|北京市朝阳区建国路1号|" + num).getBytes(StandardCharsets.UTF_8);
        int[] bits = new int[32 + text.length * 8];
        // Header word: the fixed marker in the high 16 bits, the text's byte length in the low 16,
        // so the text must be shorter than 65536 bytes.
        int v = (0xCA5D << 16) | text.length;
        // Bits go most significant first, header then text.
        for (int i = 0; i < 32; i++) {
            bits[i] = (v >>> (31 - i)) & 1;
        }
        for (int i = 0; i < text.length * 8; i++) {
            bits[32 + i] = (text[i / 8] >> (7 - i % 8)) & 1;
        }
        // Each bit is an 8×8 dark block, 80 blocks to a row; the 60 rows hold 4800 bits, so the
        // text may be at most 596 bytes.
        int cols = W / 8;
        for (int i = 0; i < bits.length; i++) {
            if (bits[i] == 1) {
                fill(f, (i % cols) * 8, (i / cols) * 8, 8, 8, 16);
            }
        }
        // Head photo at x 416, y 144, size 192×288; it stays inside the 640×480 frame.
        fill(f, W * 65 / 100, H * 30 / 100, W * 30 / 100, H * 60 / 100, 120);
        return f;
    }

    /** A frame with a 250 px face; the mouth (dark) and nose (mid grey) as wide as given. */
    public static byte[] faceFrame(int mouthWidth, int noseWidth) {
        byte[] f = blank(250);
        // Face square from (195, 115) to (445, 365), centred at x 320 like the nose and mouth.
        fill(f, 195, 115, 250, 250, 190);
        fill(f, 320 - noseWidth / 2, 200, noseWidth, 40, 100);
        fill(f, 320 - mouthWidth / 2, 300, mouthWidth, 20, 20);
        return f;
    }

    public static byte[] blank(int y) {
        byte[] f = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(f, 0, W * H, (byte) y);
        // A chroma value of 128 gives a grey picture with no colour.
        java.util.Arrays.fill(f, W * H, f.length, (byte) 128);
        return f;
    }

    /**
     * Writes the luma plane only, without bounds checks: the rectangle must lie inside W×H, or it
     * spills into the chroma bytes or throws.
     */
    private static void fill(byte[] f, int x, int y, int w, int h, int v) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                f[j * W + i] = (byte) v;
            }
        }
    }

    /** Runs the main looper until the condition holds (the pages post from their worker threads). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1200 rounds of 25 ms, about 30 s, before the test fails.
        for (int i = 0; i < 1200; i++) {
            // Runs what the worker threads posted to the main thread before checking again.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    public static String text(Activity a, int id) {
        // The view must be a TextView, or the cast throws.
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }
}
