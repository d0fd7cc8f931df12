// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.exception.OCRError): a failed recognition.
package com.baidu.ocr.sdk.exception;

public class OCRError extends Exception {
    /** No ID card found in the picture. */
    public static final int NO_CARD = 216633;
    /** The picture could not be read. */
    public static final int BAD_IMAGE = 216201;
    private final int errorCode;

    public OCRError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
