/*
 * Implemented by requests that ServerManager posts as a multipart body instead of as query
 * parameters.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;

public interface MultipartForm {

    MultipartEntity getForm() throws HttpException, UnsupportedEncodingException;

}
