package com.tellafen.crypto.enroll.alipay;

/**
 * The answer of a payment could not be read.
 */
public class ResultDataParseException extends Exception {

    /**
     * Checked, so every caller of Result must handle an answer that cannot be read.
     */
    public ResultDataParseException(String message) {
        super(message);
    }

}
