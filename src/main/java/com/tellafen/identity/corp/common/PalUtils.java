package com.tellafen.identity.corp.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.tellafen.identity.model.CorpInfoModel;
import com.tellafen.identity.util.DES;
import com.tellafen.identity.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Helpers of the company check pages (the toast and empty checks are those of v1.common.PalUtils).
 */
public class PalUtils extends com.tellafen.identity.v1.common.PalUtils {
    /** The DES key of the interface envelope (as the Interface managers use it). */
    private static final String DATA_KEY = "aGViY2E=";
    private static final long CLICK_INTERVAL = 500;
    /**
     * One stamp is shared by every caller, hence the synchronized check.
     */
    private static long lastClick;

    /** True for a second click within half a second of the last one. */
    public static synchronized boolean isDClick() {
        // On the first call lastClick is 0, so that click never counts as a double one.
        long now = System.currentTimeMillis();
        boolean d = now - lastClick < CLICK_INTERVAL;
        lastClick = now;
        return d;
    }

    public static String getCachePath(Context context) {
        File dir = context.getExternalCacheDir();
        // The external cache is null when shared storage is unavailable; the internal cache is
        // used then.
        return (dir != null ? dir : context.getCacheDir()).getAbsolutePath();
    }

    /** The picture file, scaled down to at most 1280 px on its longer side. */
    public static Bitmap decodeBitmap(String path, Context context) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = 1;
        // A 4000×3000 picture gets inSampleSize 2 (4000 / 4 = 1000 is below 1280), so it decodes
        // at 2000×1500. An unreadable file leaves the sizes at -1, the loop does not run, and the
        // final decode returns null.
        while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= 1280) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** The file path of the picture that the gallery returned. */
    public static String getPicPath(Context context, Intent data) {
        // data must carry a uri; a null one makes this throw.
        Uri uri = data.getData();
        // A file uri already holds the path; other uris are looked up in the media store's DATA
        // column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] cols = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, cols, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(cols[0]));
            }
        }
        // When the query finds no row, the uri's own path is the answer.
        return uri.getPath();
    }

    /** A content uri of the media store for a file uri, for the camera to write to. */
    public static Uri getContentUriFromUri(Context context, Uri uri) {
        ContentValues values = new ContentValues(1);
        // The new media store row points at the file, so the camera's picture lands in it.
        values.put(MediaStore.Images.Media.DATA, new File(uri.getPath()).getAbsolutePath());
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** JPEG bytes of the bitmap, at the highest quality that stays within maxSize bytes. */
    public static byte[] compressBitmapToBytesBySize(Bitmap bitmap, int maxSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality steps down 100, 90 … 10 and stops at 10, so the result can still be larger than
        // maxSize.
        while (out.size() > maxSize && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    public static String encrypt(String src) throws Exception {
        return DES.encrypt(src, DATA_KEY);
    }

    public static String decrypt(String src) throws Exception {
        return DES.decrypt(src, DATA_KEY);
    }

    /** The interface's answer, or null when it failed or could not be reached. */
    public static String httpPost(String url, String param) {
        String result = HttpUtil.httpPost(url, param);
        // A real answer that is exactly "1" or "2" cannot be told apart from these failure values.
        return "1".equals(result) || "2".equals(result) ? null : result;
    }

    /** Lets the field take an amount: digits with at most two decimals. */
    public static void filterPrice(EditText editText) {
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The whole text as it would read after the edit is checked: returning "" rejects
                // the edit, null keeps it. "12.34", "." and "" pass; "12.345" does not.
                String next = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length());
                return next.matches("\\d*(\\.\\d{0,2})?") ? null : "";
            }
        }});
    }

    /** Sends the check's result as broadcast action, with the model as extra ITT_MODEL. */
    public static void sendBrc(Context context, CorpInfoModel model, String action) {
        Intent intent = new Intent(action);
        // The package limits the broadcast to receivers in this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("ITT_MODEL", model);
        context.sendBroadcast(intent);
    }
}
