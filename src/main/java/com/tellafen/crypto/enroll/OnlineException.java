package com.tellafen.crypto.enroll;

import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.ExceptionMessage;

/**
 * 在线申办异常。Every failure of an online enrolment call is rewrapped as this exception, with the
 * cause's message as its detail.
 */
public class OnlineException extends CryptoException {

    static {
        // Registers the base message once, when the class loads, before any instance exists.
        ExceptionMessage.setMessage(OnlineException.class, "在线申办异常");
    }

    public OnlineException() {
        super(OnlineException.class);
    }

    /**
     * The detail set by setDetailMessage is what callers copy on, so it is part of the message.
     */
    @Override
    public String getMessage() {
        String detail = getDetailMessage();
        // With detail "timeout" the message reads "在线申办异常: timeout"; a null or empty detail leaves
        // only the base text.
        if (detail != null && detail.length() != 0) {
            return super.getMessage() + ": " + detail;
        }
        return super.getMessage();
    }
}
