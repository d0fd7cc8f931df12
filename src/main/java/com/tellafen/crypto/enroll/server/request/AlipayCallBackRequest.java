/*
 * Carries a payment's subject, total fee and result status and turns them into a multipart form
 * body. Callers fill the three fields through the setters before getForm builds the body.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Reports the outcome of an Alipay payment to the server, sent as UTF-8 multipart string parts.
 */
public class AlipayCallBackRequest implements MultipartForm {

    /**
     * Every part uses this charset, so each string body is written as UTF-8 rather than in the
     * platform default.
     */
    private static final Charset Encoding = Charset.forName("UTF-8");

    private String subject;
    private String totalFee;
    private String resultStatus;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    @Override
    public MultipartEntity getForm() throws HttpException, UnsupportedEncodingException {
        // A new entity is built on each call, so the form holds the field values as they are at
        // that moment. The part names subject, totalfee and resultstatus are the names on the wire
        // and differ from the field names.
        MultipartEntity multipartEntity = new MultipartEntity();
        multipartEntity.addPart("subject",new StringBody(subject,Encoding));
        multipartEntity.addPart("totalfee",new StringBody(totalFee,Encoding));
        multipartEntity.addPart("resultstatus",new StringBody(resultStatus,Encoding));
        return multipartEntity;
    }
}
