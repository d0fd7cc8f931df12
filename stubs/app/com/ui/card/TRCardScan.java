// Stand-in for the TR OCR engine SDK's photo screen (com.ui.card.TRCardScan): see com.idcard.ScanActivity.
package com.ui.card;

import android.graphics.Bitmap;

import com.idcard.CardInfo;
import com.idcard.ScanActivity;
import com.idcard.TengineID;

public class TRCardScan extends ScanActivity {
    public static final int RESULT_GET_CARD_OK = 2;
    public static final int RESULT_GET_CARD_CANCLE = 3;
    public static boolean isOpenProgress;
    public static String ShowCopyRightTxt = "";
    public static Bitmap HeadImgBitmap;
    public static Bitmap TakeBitmap;
    private static TengineID engineType = TengineID.TIDCARD2;

    public static void SetEngineType(TengineID id) {
        engineType = id;
    }

    @Override
    protected TengineID engineType() {
        return engineType;
    }

    @Override
    protected void found(Bitmap take, Bitmap head, CardInfo info) {
        TakeBitmap = take;
        HeadImgBitmap = head;
        deliver(RESULT_GET_CARD_OK, info);
    }

    @Override
    protected int cancelCode() {
        return RESULT_GET_CARD_CANCLE;
    }
}
