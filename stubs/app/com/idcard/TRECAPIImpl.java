// Stand-in for the TR OCR engine SDK (com.idcard.TRECAPIImpl): loads a picture (file or bitmap), finds the card
// that CardImage describes and gives its fields and head photo. A picture without a card fails in TR_RECOCR.
package com.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.EnumSet;

public class TRECAPIImpl implements Serializable {
    /**
     * Only these two engine ids are accepted; TIDBANK and the other card types get TR_FAIL and
     * leave the engine unchanged, though the real SDK serves bank cards too.
     */
    private static final EnumSet<TengineID> SUPPORTED = EnumSet.of(TengineID.TIDCARD2, TengineID.TIDSSCCARD);
    private transient Bitmap image;
    private transient String[] fields;
    private transient byte[] head;
    private TengineID engine = TengineID.TUNCERTAIN;
    private boolean headImg;

    public String TR_GetEngineTimeKey() {
        return "";
    }

    public TStatus TR_StartUP(Context context, String timeKey) {
        return TStatus.TR_OK;
    }

    public String TR_GetVersion() {
        return "TR ID card engine (stand-in) 1.0";
    }

    public String TR_GetUseTimeString() {
        return "";
    }

    public TStatus TR_SetSupportEngine(TengineID id) {
        if (!SUPPORTED.contains(id)) {
            return TStatus.TR_FAIL;
        }
        engine = id;
        return TStatus.TR_OK;
    }

    public void TR_SetParam(TParam param, int value) {
        if (param == TParam.T_SET_HEADIMG) {
            headImg = value == 1;
        }
    }

    public TStatus TR_LoadImage(String path) {
        return TR_LoadMemBitMap(BitmapFactory.decodeFile(path));
    }

    public TStatus TR_LoadMemBitMap(Bitmap bitmap) {
        image = bitmap;
        return bitmap == null ? TStatus.TR_FAIL : TStatus.TR_OK;
    }

    /** Recognises the loaded picture. */
    public TStatus TR_RECOCR() {
        fields = null;
        head = null;
        if (image == null || engine == TengineID.TUNCERTAIN) {
            return TStatus.TR_FAIL;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getPixels(argb, 0, w, 0, 0, w, h);
        fields = CardImage.read(CardImage.lumOfArgb(argb), w, h);
        if (fields == null) {
            return TStatus.TR_FAIL;
        }
        if (headImg) {
            Bitmap crop = headOf(image);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
            head = out.toByteArray();
        }
        return TStatus.TR_OK;
    }

    /** The head photo block of a card picture. */
    public static Bitmap headOf(Bitmap card) {
        int w = card.getWidth();
        int h = card.getHeight();
        return Bitmap.createBitmap(card, w * 65 / 100, h * 30 / 100, w * 30 / 100, h * 60 / 100);
    }

    public void TR_FreeImage() {
        image = null;
    }

    /** All fields, one "label:value" per line, in the card's order. */
    public String TR_GetOCRStringBuf() {
        if (fields == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (TFieldID id : TFieldID.values()) {
            sb.append(id.label).append(':').append(TR_GetOCRFieldStringBuf(id)).append("\r\n");
        }
        return sb.toString();
    }

    public String TR_GetOCRFieldStringBuf(TFieldID id) {
        if (fields == null || id.ordinal() >= fields.length) {
            return "";
        }
        // Only the six front-side fields are read, so ISSUE and PERIOD always give an empty string
        // here, whereas the real engine fills them from a card's back side.
        switch (id) {
            case NAME: return fields[0];
            case SEX: return fields[1];
            case FOLK: return fields[2];
            case BIRTHDAY: return fields[3];
            case ADDRESS: return fields[4];
            case NUM: return fields[5];
            default: return "";
        }
    }

    public byte[] TR_GetHeadImgBuf() {
        return head;
    }

    public int TR_GetHeadImgBufSize() {
        return head == null ? 0 : head.length;
    }

    public void TR_ClearUP() {
        image = null;
        fields = null;
        head = null;
    }
}
