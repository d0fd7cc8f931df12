/*
 * Drives a USB fingerprint reader through a native API, with a USB controller that reports
 * permission outcomes to a callback. When permission is granted, the callback binds the controller
 * to the native API and restarts the native session, recording success in opened. Init_Fp either
 * starts that permission request or restarts the session itself, so the callback and Init_Fp share
 * opened, usbHelper and nativeApi. Once a session is open, UpFpimage captures and grades an image,
 * showimg renders it as a Bitmap, and ImgMatch compares natively. Most other interface methods
 * return constants.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.example.idfpr.FingerprintCallback;
import com.example.idfpr.FingerprintUsbController;
import com.example.idfpr.NativeAPI;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

final class NativeFingerDevice implements FingerprintDevice {
    /**
     * Writes value as decimal text to a fixed sysfs file. It returns 0 when the file is missing or
     * the write throws, and 1 after a successful write.
     */
    private static int writePowerState(int value) {
        File f = new File("/sys/zhwpower/zhw_power_finger");
        if (!f.exists()) return 0;
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(f));
            bw.write(Integer.toString(value));
            bw.close();
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }
    NativeAPI nativeApi;
    FingerprintUsbController usbHelper;
    private Activity activity;
    private Context context;
    /**
     * Set true after FpBegin returns 1, and set false after a failed begin in the grant callback,
     * a denied permission or a missing device.
     */
    boolean opened = false;

    private final FingerprintCallback listener;

    public NativeFingerDevice(Activity activity) {
        listener = new FingerprintCallback() {
            @Override
            public final void onUsbPermissionGranted() {
                // Binds the controller first, then ends any earlier session before beginning a new
                // one, so each grant restarts the session. FpEnd's result is not checked.
                nativeApi.setController(usbHelper);

                int closeResponse = nativeApi.FpEnd();

                int response = nativeApi.FpBegin();

                // Only exactly 1 counts as success.
                if (response == 1) {

                    android.util.Log.d("SplInitialize", "success ----- > 0" + response);
                    opened = true;
                } else {
                    Log.d("SplInitialize", "error ----- > 0" + response);
                    opened = false;
                }
            }

            @Override
            public final void onUsbPermissionDenied() {
                // Both failure callbacks clear opened, so a later check of that flag sees no open
                // device.
                Log.d("onUsbPermissionDenied", "Permission denied!");
                opened = false;
            }

            @Override
            public final void onDeviceNotFound() {
                Log.d("onUsbPermissionDenied", "Can not find usb device!");
                opened = false;
            }
        };
        nativeApi = new NativeAPI();
        this.activity = activity;
        if (usbHelper == null) {
            usbHelper = new FingerprintUsbController(activity, listener, 8201, 30264);
        }
    }

    /**
     * If the controller is not connected, this returns true once permission has been requested;
     * whether the device opened is known only after a callback sets opened. If it is connected, it
     * restarts the native session the same way the grant callback does.
     */
    @Override public final boolean Init_Fp() {
        if (usbHelper != null) {
            if (!usbHelper.isConnected()) {
                usbHelper.requestDevicePermission();
                Log.d("Init_Fp", "Success init usb  ---1");
                return true;
            } else {
                int closeResponse = nativeApi.FpEnd();
                int response = nativeApi.FpBegin();
                if (response == 1) {
                    android.util.Log.d("SplInitialize", "success ----- > 0" + response);
                    opened = true;
                    return true;

                } else {
                    // After a failed restart, replaces the controller and asks for permission
                    // again. It then returns opened as it stands when requestDevicePermission
                    // returns, and the new grant callback changes that flag only when it runs.
                    usbHelper = new FingerprintUsbController(activity, listener, 8201, 30264);
                    usbHelper.requestDevicePermission();
                    if (opened)
                        return true;
                    else
                        return false;
                }
            }

        } else {
            // Reached only when usbHelper is null.
            Log.d("SplInitialize", "sssddd ----- > 0");
            return false;
        }
    }
    private static int getStatusCode() { return 0; }

    /**
     * Closes the USB connection before ending the native session; success means FpEnd returned
     * exactly 1.
     */
    @Override public final boolean UnInit_Fp() {
        usbHelper.closeConnection();
        int nRet = nativeApi.FpEnd();
        if (nRet == 1)
            return true;
        else
            return false;
    }

    /**
     * Capture fills imgData and the one-element width and height arrays. Any capture result other
     * than 1 is returned unchanged, so callers see the native code. Otherwise the quality byte
     * picks the result: a score of 60 gives 1, and 40 gives -1.
     */
    @Override public final int UpFpimage(byte[] imgData, int[] pnRetWidth, int[] pnRetHeight) {
        byte[] pScore = new byte[1];
        int nRet = nativeApi.FpCaptureImage(imgData, pnRetWidth, pnRetHeight);
        if (nRet != 1)
            return nRet;
        // 质量得分大于 50 才视为可用图像
        nRet = nativeApi.FpGetQualityScore(imgData, pScore);
        Log.e("pScore ", "      =   " + pScore[0]);
        if (pScore[0] > 50)
            return 1;
        else
            return -1;

    }

    /**
     * Wraps the raw image in an in-memory 8-bit BMP and decodes it into pBitmap[0], using the
     * width and height that UpFpimage wrote. Padded row size times height must fit in 1024000
     * minus 1078 bytes, or arraycopy throws.
     */
    @Override public final void showimg(byte[] imgData, int[] pnRetWidth, int[] pnRetHeight, Bitmap[] pBitmap) {
        byte[] bmpbuf = new byte[1024000];
        int getwidth = pnRetWidth[0];
        int getheight = pnRetHeight[0];
        byte[] bmpFile = bmpbuf;
        final byte[] reserved = new byte[4];
        byte[] bmphead = new byte[54 + 1024];
        byte[] bmpinfo = new byte[54];
        // 构造文件头
        bmpinfo[0] = 0x42;
        bmpinfo[1] = 0x4d;
        // The little-endian offset bytes 0x36 and 0x04 give 1078, the end of header plus palette.
        // Byte 14 is the 40-byte info header size, byte 26 one plane, and byte 28 eight bits per
        // pixel.
        bmpinfo[10] = (byte) (54 + 1024);
        bmpinfo[11] = 4;
        bmpinfo[14] = 40;
        bmpinfo[26] = 1;
        bmpinfo[28] = 8;
        Arrays.fill(reserved, (byte) 0);
        System.arraycopy(bmpinfo, 0, bmphead, 0, bmpinfo.length);

        int nFileLen;
        int nPadding = 0;
        // For example, width 250 and height 300 need 2 padding bytes per row, giving 1078 +
        // 252*300 = 76678 bytes.
        if (getwidth % 4 != 0) {
            nPadding = 4 - getwidth % 4;
            nFileLen = 54 + 1024 + (getwidth + nPadding) * getheight;
        } else {
            nFileLen = 54 + 1024 + getwidth * getheight;
        }

        // 修改宽度
        bmphead[18] = (byte) getwidth;
        bmphead[19] = (byte) (getwidth >> 8);
        bmphead[20] = (byte) (getwidth >> 16);
        bmphead[21] = (byte) (getwidth >> 24);
        // 修改高度
        bmphead[22] = (byte) getheight;
        bmphead[23] = (byte) (getheight >> 8);
        bmphead[24] = (byte) (getheight >> 16);
        bmphead[25] = (byte) (getheight >> 24);

        // 8 位灰度调色板
        int gray;
        // There are 256 entries of four bytes each, with entry j set to gray level j. The round
        // trip through the byte cast keeps the low 8 bits, so 200 stays 200.
        for (int i = 54, j = 0; i < 54 + 1024; i += 4, j++) {
            gray = (byte) j;
            bmphead[i + 2] = (byte) gray;
            bmphead[i + 1] = (byte) gray;
            bmphead[i] = (byte) gray;
            bmphead[i + 3] = (byte) 0;
        }

        System.arraycopy(bmphead, 0, bmpFile, 0, 54 + 1024);
        if (nPadding == 0) {
            // Rows are stored bottom-up, so file row h takes source row height-1-h; with padding,
            // each row is followed by zero bytes.
            for (int h = 0; h < getheight; h++) {
                System.arraycopy(imgData, (getheight - h - 1) * getwidth, bmpFile, h
                        * getwidth + 1024 + 54, getwidth);
            }
        } else {
            for (int h = 0; h < getheight; h++) {
                System.arraycopy(imgData, (getheight - h - 1) * getwidth, bmpFile, h
                        * (getwidth + nPadding) + 1024 + 54, getwidth);
                System.arraycopy(reserved, 0, bmpFile, h * (getwidth + nPadding)
                        + 1024 + 54 + getwidth, nPadding);
            }
        }
        pBitmap[0] = BitmapFactory.decodeByteArray(bmpFile, 0, nFileLen);
    }

    /**
     * Builds the same BMP into the caller's buffer and returns its length instead of decoding it.
     */
    private static int encodeBmp(byte[] imgData, byte[] bmpbuf, int getwidth, int getheight) {
        byte[] bmpFile = bmpbuf;
        final byte[] reserved = new byte[4];
        byte[] bmphead = new byte[54 + 1024];
        byte[] bmpinfo = new byte[54];
        // 构造文件头
        bmpinfo[0] = 0x42;
        bmpinfo[1] = 0x4d;
        bmpinfo[10] = (byte) (54 + 1024);
        bmpinfo[11] = 4;
        bmpinfo[14] = 40;
        bmpinfo[26] = 1;
        bmpinfo[28] = 8;
        Arrays.fill(reserved, (byte) 0);
        System.arraycopy(bmpinfo, 0, bmphead, 0, bmpinfo.length);

        int nFileLen;
        int nPadding = 0;
        if (getwidth % 4 != 0) {
            nPadding = 4 - getwidth % 4;
            nFileLen = 54 + 1024 + (getwidth + nPadding) * getheight;
        } else {
            nFileLen = 54 + 1024 + getwidth * getheight;
        }

        // 修改宽度
        bmphead[18] = (byte) getwidth;
        bmphead[19] = (byte) (getwidth >> 8);
        bmphead[20] = (byte) (getwidth >> 16);
        bmphead[21] = (byte) (getwidth >> 24);
        // 修改高度
        bmphead[22] = (byte) getheight;
        bmphead[23] = (byte) (getheight >> 8);
        bmphead[24] = (byte) (getheight >> 16);
        bmphead[25] = (byte) (getheight >> 24);

        // 8 位灰度调色板
        for (int i = 54, j = 0; i < 54 + 1024; i += 4, j++) {
            int gray = (byte) j;
            bmphead[i + 2] = (byte) gray;
            bmphead[i + 1] = (byte) gray;
            bmphead[i] = (byte) gray;
            bmphead[i + 3] = (byte) 0;
        }

        System.arraycopy(bmphead, 0, bmpFile, 0, 54 + 1024);
        if (nPadding == 0) {
            for (int h = 0; h < getheight; h++) {
                System.arraycopy(imgData, (getheight - h - 1) * getwidth, bmpFile, h
                        * getwidth + 1024 + 54, getwidth);
            }
        } else {
            for (int h = 0; h < getheight; h++) {
                System.arraycopy(imgData, (getheight - h - 1) * getwidth, bmpFile, h
                        * (getwidth + nPadding) + 1024 + 54, getwidth);
                System.arraycopy(reserved, 0, bmpFile, h * (getwidth + nPadding)
                        + 1024 + 54 + getwidth, nPadding);
            }
        }
        return nFileLen;
    }

    /**
     * Template creation and template-to-template matching return 0 here without touching their
     * arguments.
     */
    @Override public final int CreateTemplate(byte[] imgData, int nWidth, int nHeight, byte[] template) {
        return 0;
    }
    @Override public final int ImgMatch(byte[] imgData, byte[] fpdata, int[] pnScore) {
        int nRet;
        // The native score (0 to 1) goes into ImageScore and is copied to pnScore scaled by 100;
        // the log prints that copied value.
        float ImageScore[] = new float[1];
        SystemClock.elapsedRealtime();
        // Returns the native match code unchanged, whatever the score.
        nRet = nativeApi.FpImageMatch(imgData, fpdata, ImageScore);
        pnScore[0] = (int) (ImageScore[0] * 100);
        SystemClock.elapsedRealtime();
        Log.e("ImgMatch", "nRet  = " + nRet + " Image Score " + pnScore[0]);
        return nRet;

    }

    @Override public final int Match(byte[] imgData1, byte[] imgData2, int[] pnScore) {
        return 0;
    }

    @Override public final String ReadParameters() { return null; }
    @Override public final boolean IsFingerPress() { return false; }
    /**
     * Quality is always reported as 100, without examining the image.
     */
    @Override public final int ImageQuality(byte[] imgData, int[] pnRetWidth, int[] pnRetHeight) {
        return 100;
    }
    /**
     * Storage, search and data methods report 0 without doing anything.
     */
    @Override public final int DelFp(int index) { return 0; }
    @Override public final int EmptyFp() { return 0; }
    @Override public final int saveTemplate(byte[] template, byte[] model, int[] nTempLenReg, int[] user_mb) {
        return 0;
    }
    @Override public final int searchFinger(byte[] model, int[] order, int[] nMuban) {
        return 0;
    }
    @Override public final int GetFBdata(byte[] finger, int[] fingerlen, int[] user_mb, int[] order_mb) {
        return 0;
    }
    @Override public final String getLibVersion() { return "MB-10000"; }

    @Override
    public final String ZAZ_Version() {
        return "v1.0";
    }
}
