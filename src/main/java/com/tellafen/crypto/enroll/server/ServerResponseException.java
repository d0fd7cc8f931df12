package com.tellafen.crypto.enroll.server;

/**
 * The server answered, but reported that it refused the request; the message is the server's.
 */
public class ServerResponseException extends Exception {

    /**
     * Keeps the server's text unchanged as the exception message.
     */
    public ServerResponseException(String message) {
        super(message);
    }

}
