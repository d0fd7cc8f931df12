/*
 * Contract for objects that render themselves as a parameter string.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

public interface UrlParam {
    public String getParam()throws UnsupportedEncodingException;
}
