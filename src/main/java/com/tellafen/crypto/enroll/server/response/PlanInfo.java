/*
 * Holds one charge plan from the server as raw strings: its id and name, its charge, and a
 * validity period split into an amount and a unit.
 */
package com.tellafen.crypto.enroll.server.response;

/**
 * One charge plan: its price and how long the certificate is valid.
 */
public class PlanInfo {

    private String planID;
    private String planName;
    private String charges;
    /**
     * Read this together with validTimeUnit, because the amount alone does not say which unit it
     * counts in.
     */
    private String validTime;
    private String validTimeUnit;

    public String getPlanID() {
        return planID;
    }

    public void setPlanID(String planID) {
        this.planID = planID;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public String getValidTime() {
        return validTime;
    }

    public void setValidTime(String validTime) {
        this.validTime = validTime;
    }

    public String getValidTimeUnit() {
        return validTimeUnit;
    }

    public void setValidTimeUnit(String validTimeUnit) {
        this.validTimeUnit = validTimeUnit;
    }
}
