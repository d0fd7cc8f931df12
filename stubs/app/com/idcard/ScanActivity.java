// Stand-in for the TR OCR engine SDK (com.idcard): the camera screen shared by its scan activities
// (com.ui.card.TRCardScan, com.turui.bank.ocr.CaptureActivity). It opens the back camera at 640x480 and hands
// each preview frame to the engine until one carries a card; Back cancels.
package com.idcard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.TextView;

public abstract class ScanActivity extends Activity implements Camera.PreviewCallback {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;
    private Camera camera;
    private TRECAPIImpl engine;
    private TextView hint;

    /** The engine the caller chose. */
    protected abstract TengineID engineType();

    /** Hands the result back: the whole frame, the head photo, the fields. */
    protected abstract void found(Bitmap take, Bitmap head, CardInfo info);

    protected abstract int cancelCode();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hint = new TextView(this);
        hint.setText("请将身份证正面放入框内");
        setContentView(hint);
        engine = (TRECAPIImpl) getIntent().getSerializableExtra("engine");
        if (engine == null) {
            engine = new TRECAPIImpl();
        }
        engine.TR_SetSupportEngine(engineType());
        engine.TR_SetParam(TParam.T_SET_HEADIMG, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            Camera.Parameters p = camera.getParameters();
            p.setPreviewFormat(ImageFormat.NV21);
            p.setPreviewSize(WIDTH, HEIGHT);
            camera.setParameters(p);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException e) {
            hint.setText("无法打开相机");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        int[] lum = CardImage.lumOfNv21(data, WIDTH, HEIGHT);
        int[] argb = new int[lum.length];
        for (int i = 0; i < lum.length; i++) {
            argb[i] = 0xFF000000 | lum[i] << 16 | lum[i] << 8 | lum[i];
        }
        Bitmap frame = Bitmap.createBitmap(argb, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        engine.TR_LoadMemBitMap(frame);
        if (engine.TR_RECOCR() != TStatus.TR_OK) {
            hint.setText("未识别到证件，请对准身份证正面");
            return;
        }
        byte[] head = engine.TR_GetHeadImgBuf();
        Bitmap headBmp = BitmapFactory.decodeByteArray(head, 0, engine.TR_GetHeadImgBufSize());
        found(frame, headBmp, new CardInfo(engine.TR_GetOCRStringBuf(), null));
        engine.TR_FreeImage();
        finish();
    }

    /** Ends the screen with the result code and the "cardinfo" extra. */
    protected void deliver(int resultCode, CardInfo info) {
        setResult(resultCode, new Intent().putExtra("cardinfo", info));
    }

    @Override
    public void onBackPressed() {
        setResult(cancelCode(), new Intent());
        finish();
    }
}
