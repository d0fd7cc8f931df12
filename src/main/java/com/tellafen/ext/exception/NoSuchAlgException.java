package com.tellafen.ext.exception;

/**
 * Thrown when an algorithm or its OID is not one of the supported ones. Unchecked, so that it can
 * pass through methods that declare only their own checked exceptions.
 */
public class NoSuchAlgException extends RuntimeException {
    /**
     * An explicit serialVersionUID keeps the computed default id from being used.
     */
    private static final long serialVersionUID = 1L;

    public NoSuchAlgException(String msg, String alg) {
        super(msg);
    }
}
