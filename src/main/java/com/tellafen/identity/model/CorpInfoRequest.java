/*
 * Mutable bean carrying a corporate customer's details, with one getter and setter per field:
 * company name, credit and organisation codes, bank account, bank and branch, licence and
 * verification mode. Values are stored and returned exactly as given, with no validation, trimming
 * or format check.
 */
package com.tellafen.identity.model;

/**
 * 对公用户数据信息
 */
public class CorpInfoRequest {

    /**
     * Every field starts null and stays null until its setter runs, so any reader of these getters
     * must allow for null.
     */
    private String corpname; //企业名称
    private String uscc; //统一社会信用代码
    private String occ; //组织机构代码
    private String bankaccount; //企业对公银行账号
    private String bankname; //企业对公银行名称
    private String bankbranch; //开户支行名称
    private String license; //营业执照
    private String verifyModel; //证书自主验证模式

    public String getVerifyModel() {
        return verifyModel;
    }

    public void setVerifyModel(String verifyModel) {
        this.verifyModel = verifyModel;
    }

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

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }
}
