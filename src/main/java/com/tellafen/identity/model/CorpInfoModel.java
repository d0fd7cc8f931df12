/*
 * Holds what a check gathers as plain String fields with getters and setters: company and bank
 * details, the return codes and messages of the interface calls, the person's name and card
 * number, photos and phone number. Every field is null until it is set. Because the class is
 * Serializable, the whole object can be put into an Intent as an extra and read back on another
 * page or in a broadcast receiver. Only the fields are carried; the class has no logic that keeps
 * them consistent with one another, so each page sets and reads what it needs.
 */
package com.tellafen.identity.model;

import java.io.Serializable;

/**
 * What a check collects on its way (company form, person result, interface answers); it travels between the
 * pages as extra ITT_MODEL and comes back to the host in the result broadcast.
 */
public class CorpInfoModel implements Serializable {
    /**
     * The fixed id lets Java serialization accept a serialized instance of this class even when
     * the default computed id would change after edits to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * corpname through license are the company and bank fields; nothing here checks their format
     * or requires them to be set.
     */
    private String corpname;
    private String uscc;
    private String occ;
    private String bankaccount;
    private String accountname;
    private String bankname;
    private String bankbranch;
    private String bankcode;
    private String banktype;
    private String license;
    /**
     * These two and the person pair below hold answers as the caller stored them; no parsing
     * happens here.
     */
    private String returnCode;
    private String returnMessage;
    private String secondVerifyCode;
    private String personReturnCode;
    private String personReturnMessage;
    private String fullName;
    private String cardNumber;
    private String jbResult;
    private String picData;
    private String idPicHead;
    /**
     * takeimgBack shares its name with the extra of IdCardBackgroundActivity, where the value is
     * the photo's file path. cardback likewise matches that page's Base64 JPEG extra.
     */
    private String takeimg;
    private String takeimgBack;
    private String telno;
    private String cardback;
    private String interface_appID;
    private String interface_appMacKey;

    public String getCorpname() {
        return corpname;
    }

    public void setCorpname(String corpname) {
        this.corpname = corpname;
    }

    public String getUscc() {
        return uscc;
    }

    public void setUscc(String uscc) {
        this.uscc = uscc;
    }

    public String getOcc() {
        return occ;
    }

    public void setOcc(String occ) {
        this.occ = occ;
    }

    public String getBankaccount() {
        return bankaccount;
    }

    public void setBankaccount(String bankaccount) {
        this.bankaccount = bankaccount;
    }

    public String getAccountname() {
        return accountname;
    }

    public void setAccountname(String accountname) {
        this.accountname = accountname;
    }

    public String getBankname() {
        return bankname;
    }

    public void setBankname(String bankname) {
        this.bankname = bankname;
    }

    public String getBankbranch() {
        return bankbranch;
    }

    public void setBankbranch(String bankbranch) {
        this.bankbranch = bankbranch;
    }

    public String getBankcode() {
        return bankcode;
    }

    public void setBankcode(String bankcode) {
        this.bankcode = bankcode;
    }

    public String getBanktype() {
        return banktype;
    }

    public void setBanktype(String banktype) {
        this.banktype = banktype;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    public String getSecondVerifyCode() {
        return secondVerifyCode;
    }

    public void setSecondVerifyCode(String secondVerifyCode) {
        this.secondVerifyCode = secondVerifyCode;
    }

    public String getPersonReturnCode() {
        return personReturnCode;
    }

    public void setPersonReturnCode(String personReturnCode) {
        this.personReturnCode = personReturnCode;
    }

    public String getPersonReturnMessage() {
        return personReturnMessage;
    }

    public void setPersonReturnMessage(String personReturnMessage) {
        this.personReturnMessage = personReturnMessage;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getJbResult() {
        return jbResult;
    }

    public void setJbResult(String jbResult) {
        this.jbResult = jbResult;
    }

    public String getPicData() {
        return picData;
    }

    public void setPicData(String picData) {
        this.picData = picData;
    }

    public String getIdPicHead() {
        return idPicHead;
    }

    public void setIdPicHead(String idPicHead) {
        this.idPicHead = idPicHead;
    }

    public String getTakeimg() {
        return takeimg;
    }

    public void setTakeimg(String takeimg) {
        this.takeimg = takeimg;
    }

    public String getTakeimgBack() {
        return takeimgBack;
    }

    public void setTakeimgBack(String takeimgBack) {
        this.takeimgBack = takeimgBack;
    }

    public String getTelno() {
        return telno;
    }

    public void setTelno(String telno) {
        this.telno = telno;
    }

    /**
     * cardback, interface_appID and interface_appMacKey have setters but no getters in this class.
     * Outside it, their values travel only as part of the serialized object.
     */
    public void setCardback(String cardback) {
        this.cardback = cardback;
    }

    public void setInterface_appID(String interface_appID) {
        this.interface_appID = interface_appID;
    }

    public void setInterface_appMacKey(String interface_appMacKey) {
        this.interface_appMacKey = interface_appMacKey;
    }
}
