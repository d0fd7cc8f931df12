/*
 * Declares the native fingerprint functions, loads their library when the class is initialized,
 * and lets that library reach the reader through the controller. The native side calls
 * writeCommand and readCommand, which forward to the controller and turn its boolean result into 1
 * or 0. setController must therefore run before any native call that talks to the device.
 */
package com.example.idfpr;

public class NativeAPI {
    private static int initialFlag=1, errorCode=-9, bufferSize=512, imageWidth=256, imageHeight=360;
    private FingerprintUsbController controller;

    static {
        System.loadLibrary("IDFpr");    /* load native Finger print library    */
    }
    public native int FpBegin();
    public native int FpEnd();
    public native int FpGetVersion(byte[] aSoVersionContainer);
    public native int FpGetQualityScore(byte[] aImgByteArray, byte[] aQScore);
    public native int FpCaptureImage(byte[] aBgrRawImg, int [] aOutWidth, int [] aOutHeight);
    public native int FpImageMatch(byte[] aImgCodeBufPrev, byte[] aImgCodeBufCur, float [] aMatchScore);

    public final void setController(FingerprintUsbController controller) {
        this.controller = controller;
    }

    // Not called from Java; reached from the native library
    private int writeCommand( byte[] commandParams, int commandParamsCount, byte[] data, int dataCount, int length) {
        return controller.sendWriteCommand(commandParams, commandParamsCount, data, dataCount, length) ? 1 : 0;
    }
    // Not called from Java; reached from the native library
    private int readCommand( byte[] commandParams, int commandParamsCount, byte[] data, int dataCount, int length) {
        return controller.sendReadCommand(commandParams, commandParamsCount, data, dataCount, length) ? 1 : 0;
    }
}
