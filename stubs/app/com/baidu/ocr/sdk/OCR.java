// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.OCR): recognises an ID card picture file with the stand-in
// card reader of com.idcard (CardImage) instead of the cloud service; the answer comes on the main thread.
package com.baidu.ocr.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.idcard.CardImage;

public class OCR {
    private static OCR instance;

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    /**
     * Needs no access token, unlike the Baidu SDK, which fails to recognise until initAccessToken
     * succeeds.
     */
    public void recognizeIDCard(IDCardParams params, final OnResultListener<IDCardResult> listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Bitmap bmp = params.getImageFile() == null ? null : BitmapFactory.decodeFile(params.getImageFile().getPath());
        if (bmp == null) {
            main.post(() -> listener.onError(new OCRError(OCRError.BAD_IMAGE, "image format error")));
            return;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        final String[] fields = CardImage.read(CardImage.lumOfArgb(argb), w, h);
        if (fields == null) {
            main.post(() -> listener.onError(new OCRError(OCRError.NO_CARD, "recognize id card error")));
        } else {
            main.post(() -> listener.onResult(new IDCardResult(fields)));
        }
    }
}
