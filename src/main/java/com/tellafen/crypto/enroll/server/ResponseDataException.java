/*
 * Checked exception holding either a text message or a wrapped cause; ServerManager's calls
 * declare it.
 */
package com.tellafen.crypto.enroll.server;

public class ResponseDataException extends Exception{

    public ResponseDataException(String message){
        super(message);
    }

    public ResponseDataException(Throwable e){
        super(e);

    }

}
