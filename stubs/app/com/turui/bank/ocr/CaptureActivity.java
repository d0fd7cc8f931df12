// Stand-in for the TR OCR engine SDK's scan screen (com.turui.bank.ocr.CaptureActivity): see com.idcard.ScanActivity.
package com.turui.bank.ocr;

import android.graphics.Bitmap;

import com.idcard.CardInfo;
import com.idcard.ScanActivity;
import com.idcard.TengineID;

public class CaptureActivity extends ScanActivity {
    public static final int RESULT_SCAN_IDCAD_OK = 4;
    public static final int RESULT_SCAN_BANK_OK = 5;
    public static final int RESULT_SCAN_CANCLE = 6;
    public static TengineID tengineID = TengineID.TIDCARD2;
    public static String ShowCopyRightTxt = "";
    public static Bitmap SmallBitmap;
    public static Bitmap TakeBitmap;

    @Override
    protected TengineID engineType() {
        return tengineID;
    }

    @Override
    protected void found(Bitmap take, Bitmap head, CardInfo info) {
        TakeBitmap = take;
        SmallBitmap = head;
        deliver(tengineID == TengineID.TIDBANK ? RESULT_SCAN_BANK_OK : RESULT_SCAN_IDCAD_OK, info);
    }

    @Override
    protected int cancelCode() {
        return RESULT_SCAN_CANCLE;
    }
}
