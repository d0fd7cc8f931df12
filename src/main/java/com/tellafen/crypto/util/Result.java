package com.tellafen.crypto.util;

/**
 * Outcome of a service call: a code ("0x00000000" for success, "0x80000001" for failure, or the
 * service's own error code) and a message or payload.
 */
public class Result {

    /**
     * Both fields stay null until their setters are called.
     */
    private String code;

    private Object msg;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Object getMsg() {
        return msg;
    }

    public void setMsg(Object msg) {
        this.msg = msg;
    }
}
