/*
 * Adapts a reader object from an external fingerprint library to the FingerprintDevice interface.
 * The constructor builds that reader from the caller's activity, a Handler that ignores messages
 * and a brightness value, and every later call goes through this one instance. Capture yields a
 * fixed 256 by 360 grayscale image rotated by 180 degrees. showimg can wrap that image in an 8-bit
 * BMP and decode it to a Bitmap, while CreateTemplate and ImgMatch turn images into templates and
 * scores. The storage, lookup and press methods return fixed values without calling the reader.
 */
package com.garvarel.interfacelib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.IDWORLD.FingerReader;

import java.util.Arrays;

final class IdWorldFingerDevice implements FingerprintDevice {
    private boolean ready;
    /**
     * Handed to the reader at construction; because handleMessage is empty, anything posted to it
     * is discarded.
     */
    private final Handler handler;
    private static void logMessage(String message) { Log.e("test--->", "  " + message); }

    private FingerReader reader = null;

    public IdWorldFingerDevice(Activity activity, int brightness) {
        handler = new Handler(){
            @Override public void handleMessage(Message msg) {}
        };
        reader = new FingerReader(activity, handler, brightness);
    }

    /**
     * Reports whether openDevice succeeded and logs the result; no other state changes.
     */
    @Override public final boolean Init_Fp() {
        boolean bOpen = reader.openDevice();
        logMessage("bOpen  =" + bOpen);
        if (bOpen) {
            return true;
        }
        return false;
    }

    /**
     * Reports success whatever closeDevice did.
     */
    @Override public final boolean UnInit_Fp() {
        reader.closeDevice();
        return true;
    }

    /**
     * Captures into a private 256 by 360 buffer, reports those fixed sizes through the one-element
     * arrays and grades the raw image. It then writes the rotated copy into imgData, which must
     * hold at least 92160 bytes. The result depends only on the quality score: 1 above 30,
     * otherwise 0.
     */
    @Override public final int UpFpimage(byte[] imgData, int[] pnRetWidth, int[] pnRetHeight) {
        int nRet = 0;
        int width = 256;
        int height = 360;
        int reat = width * height;
        byte[] picImg = new byte[reat];
        Log.e("GetImage", "test ");
        nRet = reader.getImage(picImg);
        Log.e("GetImage", "test ok" + nRet);
        pnRetWidth[0] = width;
        pnRetHeight[0] = height;
        Log.e("GetImageQuality", "test ");
        nRet = reader.GetImageQuality(picImg, pnRetWidth[0], pnRetHeight[0]);
        Log.e("GetImageQuality", "test ok");
        // 图像旋转 180 度
        byte[] bToBmpImage = new byte[width * height];
        for (int cahg1 = 0; cahg1 < height; cahg1++) {
            for (int cahg2 = 0; cahg2 < width; cahg2++) {
                // Destination index row*256+col reads source index (359-row)*256+(255-col).
                // Shifting by 8 multiplies by 256, which matches the row length only because the
                // width is 256. For example, destination 0 reads source 359*256+255 = 92159, the
                // last byte.
                bToBmpImage[(cahg1 << 8) + cahg2] = picImg[((height - 1 - cahg1) << 8)
                        + (width - 1 - cahg2)];
            }
        }
        for (int cahg1 = 0; cahg1 < height * width; cahg1++) {
            imgData[cahg1] = bToBmpImage[cahg1];
        }
        if (nRet > 30) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Builds an in-memory BMP with a 54-byte header, a 1024-byte gray palette and bottom-up rows
     * padded to multiples of 4, then decodes it into pBitmap[0]. The fixed 1024000-byte buffer
     * bounds the image: if padded row size times height exceeds 1024000 minus 1078, arraycopy
     * throws.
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
        // Bytes 10 and 11 form the little-endian pixel-data offset. (byte)1078 keeps the low byte
        // 0x36 and 4 supplies 0x04, giving 0x0436 = 1078, directly after the header and palette.
        bmpinfo[10] = (byte) (54 + 1024);
        bmpinfo[11] = 4;
        bmpinfo[14] = 40;
        bmpinfo[26] = 1;
        bmpinfo[28] = 8;
        Arrays.fill(reserved, (byte) 0);
        System.arraycopy(bmpinfo, 0, bmphead, 0, bmpinfo.length);

        int nFileLen;
        int nPadding = 0;
        // BMP rows must be a multiple of 4 bytes. At width 256 there is no padding, so the length
        // is 1078 + 256*360 = 93238. A width of 250 would add 2 padding bytes per row.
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
        // Each of the 256 palette entries holds blue, green, red and a zero byte, and entry j gets
        // gray level j. The byte cast turns values from 128 up negative, but casting back keeps
        // the same low 8 bits, so entry 200 still stores 200.
        for (int i = 54, j = 0; i < 54 + 1024; i += 4, j++) {
            gray = (byte) j;
            bmphead[i + 2] = (byte) gray;
            bmphead[i + 1] = (byte) gray;
            bmphead[i] = (byte) gray;
            bmphead[i + 3] = (byte) 0;
        }

        System.arraycopy(bmphead, 0, bmpFile, 0, 54 + 1024);
        if (nPadding == 0) {
            for (int h = 0; h < getheight; h++) {
                // A positive header height means rows are stored bottom-up, so file row h takes
                // source row height-1-h.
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
        // Only the first nFileLen bytes are decoded; BitmapFactory returns null for data it can't
        // decode.
        pBitmap[0] = BitmapFactory.decodeByteArray(bmpFile, 0, nFileLen);
    }

    /**
     * Builds the same BMP as showimg, but in the caller's buffer, and returns the encoded length
     * instead of decoding. bmpbuf must hold at least that many bytes.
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
     * Any reader result above 35 maps to 1; everything else, including negatives, maps to 0.
     */
    @Override public final int CreateTemplate(byte[] imgData, int nWidth, int nHeight, byte[] template) {
        int iRet = reader.CreateTemplate(imgData, nWidth, nHeight,template);
        Log.e("CreateTemplate", "CreateTemplate  = " + " " + iRet);
        if (iRet > 35) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * The float similarity is scaled by 100 and truncated, so 0.457 becomes 45. That score is
     * returned, and pnScore is not written.
     */
    @Override public final int Match(byte[] imgData1, byte[] imgData2, int[] pnScore) {
        float res = reader.CompareTemplates(imgData1, imgData2);
        Log.e("Match", "Match  = " + " " + res);
        int score = (int) (res * 100);
        return score;
    }

    /**
     * Extracts a template from imgData as a 256 by 360 image into a 1024-byte scratch array, then
     * compares it with fpdata. The truncated percentage goes into pnScore[0] and decides the
     * result: 0.45 gives 45 and returns 1, while 0.2 gives 20 and returns 0.
     */
    @Override public final int ImgMatch(byte[] imgData, byte[] fpdata, int[] pnScore) {
        byte[] tz = new byte[1024];
        int nRet = reader.CreateTemplate(imgData, 256, 360,tz);
        float res = reader.CompareTemplates(tz, fpdata);
        Log.e("CompareTemplates ", "  res   =" + res);
        pnScore[0] = (int) (res * 100);
        if (pnScore[0] > 30) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the reader's quality value for the caller's stated dimensions unchanged.
     */
    @Override public final int ImageQuality(byte[] imgData, int[] pnRetWidth, int[] pnRetHeight) {
        return reader.GetImageQuality(imgData, pnRetWidth[0], pnRetHeight[0]);
    }

    @Override public final String ReadParameters() {
        String versionInfo = "指纹库大小:\r\n产品型号:LD8800\r\n软件版本:Version 3.0.0.1\r\n生产厂商: 示例科技";
        return versionInfo;
    }

    @Override public final boolean IsFingerPress() {
        return false;
    }

    @Override public final int DelFp(int index) {
        return 0;
    }

    @Override public final int EmptyFp() {
        return 0;
    }

    /**
     * These two return -127, and GetFBdata reports 1; none of the three uses the reader.
     */
    @Override public final int saveTemplate(byte[] template, byte[] model, int[] nTempLenReg, int[] user_mb) {
        return -127;
    }

    @Override public final int searchFinger(byte[] model, int[] order, int[] nMuban) {
        return -127;
    }

    @Override public final int GetFBdata(byte[] finger, int[] fingerlen, int[] user_mb, int[] order_mb) {
        return 1;
    }

    @Override public final String getLibVersion() { return "ID-SF"; }

    @Override
    public final String ZAZ_Version() {
        return "v1.1";
    }
}
