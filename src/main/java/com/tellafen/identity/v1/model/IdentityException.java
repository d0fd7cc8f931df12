package com.tellafen.identity.v1.model;

/**
 * A refusal of the identity interface (status, signature or time stamp of its answer).
 */
public class IdentityException extends Exception {
    /**
     * A checked exception, so every caller of the interface must handle a refusal.
     */
    public IdentityException(String message) {
        super(message);
    }
}
