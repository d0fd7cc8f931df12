package com.tellafen.crypto.enroll.server;

/**
 * The request did not reach the server or the server did not answer with HTTP 200.
 */
public class HttpException extends Exception {

    /**
     * Holds either the status line, such as "HTTP 404 Not Found", or the connection error text.
     */
    public HttpException(String message) {
        super(message);
    }

}
