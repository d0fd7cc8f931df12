/*
 * Contract for request objects that supply their fields as Apache HttpClient NameValuePair
 * entries.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;

public interface UrlEncodedForm {
    public List<NameValuePair> getForm() throws HttpException, UnsupportedEncodingException ;
}
