/*
 * Exception raised when installing a certificate response fails; a default message for the class
 * is registered with ExceptionMessage once the class loads.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.ExceptionMessage;

public class CertResponseInstallException extends CryptoException {
    static{
        ExceptionMessage.setMessage(CertResponseInstallException.class, "证书回应安装异常");
    }
    public CertResponseInstallException() {
        super(CertResponseInstallException.class);
    }

    public CertResponseInstallException(Throwable cause) {
        super(CertResponseInstallException.class, cause);
    }

    /**
     * Takes an explicit message and then also records detail from the cause.
     */
    public CertResponseInstallException(String message, Throwable cause) {
        super(message,cause);
        setDetailMessage(cause);
    }
}
