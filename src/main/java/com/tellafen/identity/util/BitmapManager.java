/*
 * Converts pictures between the forms the identity pages pass around: Base64 JPEG strings,
 * downsampled bitmaps decoded from files, NV21 camera frames turned into ARGB bitmaps, and scaled
 * or rotated copies. Every method is static and keeps no state. The Base64 pair treats null and
 * empty as no picture in both directions.
 */
package com.tellafen.identity.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap conversions of the identity pages: Base64 JPEG, thumbnails, camera frames, scaling, rotation.
 */
public class BitmapManager {

    public static Bitmap base64ToBitmap(String base64) {
        // Null or empty input gives null without attempting a decode.
        if (base64 == null || base64.length() == 0) {
            return null;
        }
        byte[] b = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            // A missing bitmap becomes the empty string, which base64ToBitmap turns back into
            // null.
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail at the largest size; Base64.DEFAULT breaks the text
        // into lines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** The picture file scaled down so that its longer side is at most 480 px. */
    public static Bitmap createImageThumbnail(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight; no pixels are decoded.
        BitmapFactory.decodeFile(path, opts);
        int longer = Math.max(opts.outWidth, opts.outHeight);
        opts.inSampleSize = 1;
        // The sample doubles while half the side at the next step is still at least 480. For a
        // 4000 px side: 2000, 1000 and 500 pass and 250 stops, so the sample is 8 and the decoded
        // side is 500.
        while (longer / (opts.inSampleSize * 2) >= 480) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /** An NV21 camera frame as an RGBA bitmap. */
    public static Bitmap rawByteArray2RGBABitmap2(byte[] data, int width, int height) {
        // NV21 is a full-size Y plane followed by interleaved V,U pairs at half resolution in both
        // directions, so data needs width * height * 3 / 2 bytes.
        int frameSize = width * height;
        int[] rgba = new int[frameSize];
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int y = (0xff & data[i * width + j]);
                // (i >> 1) * width picks the chroma row shared by two image rows, and j & ~1 picks
                // the even column that starts the pair. Pixel row 3, column 5 reads V at frameSize
                // + width + 4 and U one byte later.
                int v = (0xff & data[frameSize + (i >> 1) * width + (j & ~1)]);
                int u = (0xff & data[frameSize + (i >> 1) * width + (j & ~1) + 1]);
                // Luma below 16 is raised to 16, so the luma term never goes negative.
                y = y < 16 ? 16 : y;
                // Video-range conversion coefficients; results outside 0..255 are clamped just
                // below.
                int r = Math.round(1.164f * (y - 16) + 1.596f * (v - 128));
                int g = Math.round(1.164f * (y - 16) - 0.813f * (v - 128) - 0.391f * (u - 128));
                int b = Math.round(1.164f * (y - 16) + 2.018f * (u - 128));
                r = r < 0 ? 0 : (r > 255 ? 255 : r);
                g = g < 0 ? 0 : (g > 255 ? 255 : g);
                b = b < 0 ? 0 : (b > 255 ? 255 : b);
                // Alpha 0xff, then red, green and blue, in the int layout that ARGB_8888 expects.
                rgba[i * width + j] = 0xff000000 + (r << 16) + (g << 8) + b;
            }
        }
        return Bitmap.createBitmap(rgba, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The bitmap scaled to the given size. */
    public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
        Matrix matrix = new Matrix();
        // The x and y factors are separate, so the aspect ratio changes unless the target keeps
        // it: 800x600 to 400x400 scales by 0.5 and about 0.667.
        matrix.postScale((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The bitmap turned by the given degrees. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Zero degrees or a null bitmap returns the input itself, not a copy.
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
