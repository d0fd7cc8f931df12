/*
 * Every interface method returns a constant without reading its arguments or accessing hardware.
 * Init, shutdown and press checks return false; capture, matching and storage return 0; image
 * quality returns 100. ReadParameters and ZAZ_Version return null.
 */
package com.garvarel.interfacelib;

import android.graphics.Bitmap;

import android_serialport_api.sample.IDCard;

/* No-op implementation of FingerprintDevice. */
final class StubFingerDevice implements FingerprintDevice {
    public StubFingerDevice() {}

    private static boolean isReady() {
        return false;
    }

    private static void releaseResources() {}
    private static void resetState() {}
    /**
     * Init_Fp reports failure, so callers checking its result see that no device was opened.
     */
    @Override public final boolean Init_Fp() { return false; }
    @Override public final boolean UnInit_Fp() { return false; }
    @Override public final int UpFpimage(byte[] imgData, int[] pnRetWidth, int[] pnRetHeight) {
        return 0;
    }
    /**
     * pBitmap is left unchanged, so pBitmap[0] keeps whatever the caller stored there.
     */
    @Override public final void showimg(byte[] imgData, int[] pnRetWidth, int[] pnRetHeight, Bitmap[] pBitmap) {}
    @Override public final int CreateTemplate(byte[] imgData, int nWidth, int nHeight, byte[] template) {
        return 0;
    }
    @Override public final int Match(byte[] imgData1, byte[] imgData2, int[] pnScore) { return 0; }
    @Override public final int ImgMatch(byte[] imgData, byte[] fpdata, int[] pnScore) { return 0; }
    /**
     * Reports full quality even though no image is examined.
     */
    @Override public final int ImageQuality(byte[] imgData, int[] pnRetWidth, int[] pnRetHeight) {
        return 100;
    }
    @Override public final int DelFp(int id) { return 0; }
    @Override public final int EmptyFp() { return 0; }
    @Override public final int GetFBdata(byte[] fbdata, int[] fpSize, int[] id, int[] nCompare) {
        return 0;
    }
    @Override public final int saveTemplate(byte[] template, byte[] fpdata, int[] fpSize, int[] id) {
        return 0;
    }
    @Override public final int searchFinger(byte[] fpdata, int[] nGenIndex, int[] score) { return 0; }
    @Override public final boolean IsFingerPress() { return false; }
    @Override public final String ReadParameters() { return null; }
    /**
     * Each of these private helpers returns a constant false, 0 or null.
     */
    private static int getStatusCode() { return 0; }
    private static int getResultCode() { return 0; }
    private static String getIDbaseyinan() { return null; }
    private static Bitmap getPhotoBmp() { return null; }
    private static boolean isAvailable() { return false; }
    private static boolean isCardPresent() { return false; }
    private static boolean isSensorPresent() { return false; }
    private static boolean DB_DLLALL_User() { return false; }
    private static IDCard ReadCard() { return null; }
    private static int finger_power_on() { return 0; }
    private static int finger_power_off() { return 0; }
    private static int card_power_on() { return 0; }
    private static int card_power_off() { return 0; }
    /**
     * getLibVersion is the only method here that returns a non-null string.
     */
    @Override public final String getLibVersion() { return "ID-10000"; }
    @Override public final String ZAZ_Version() { return null; }
}
