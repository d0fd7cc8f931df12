/*
 * Holds the five fields of an accept-number query and turns them into a UTF-8 multipart form,
 * which ServerManager.acceptNoQuery posts. The values are set through setters and read only when
 * getForm runs, so they must all be set before that call.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class AcceptNoQueryRequest implements MultipartForm {

    /**
     * Each text part is encoded with this charset, so non-ASCII names and other values are sent as
     * UTF-8 bytes.
     */
    private static final Charset Encoding = Charset.forName("UTF-8");

    private String operatorName;
    private String operatorPhone;
    private String businessType;
    private String projectID;
    private String identityCard;

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorPhone() {
        return operatorPhone;
    }

    public void setOperatorPhone(String operatorPhone) {
        this.operatorPhone = operatorPhone;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getProjectID() {
        return projectID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }

    public String getIdentityCard() {
        return identityCard;
    }

    public void setIdentityCard(String identityCard) {
        this.identityCard = identityCard;
    }

    /**
     * Builds a new entity on every call. The part names are lowercase forms of the field names,
     * added in the order projectid, operatorname, operatorphone, identitycard, businesstype.
     */
    @Override
    public MultipartEntity getForm() throws HttpException, UnsupportedEncodingException {
        MultipartEntity multipartEntity = new MultipartEntity();
        multipartEntity.addPart("projectid",new StringBody(projectID,Encoding));
        multipartEntity.addPart("operatorname",new StringBody(operatorName,Encoding));
        multipartEntity.addPart("operatorphone",new StringBody(operatorPhone,Encoding));
        multipartEntity.addPart("identitycard",new StringBody(identityCard,Encoding));
        multipartEntity.addPart("businesstype",new StringBody(businessType,Encoding));

        return multipartEntity;
    }
}
