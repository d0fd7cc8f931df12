/*
 * Two-digit string codes for business operation kinds, "00" through "07"; the fields are public
 * and static but not final.
 */
package com.tellafen.crypto.enroll.server.request;

public class BusinessType {
    public static String doUnlock = "00";
    public static String doLoss = "01";
    public static String doUnloss = "02";
    public static String doRevoke = "03";
    public static String doNew = "04";
    public static String doPostpone = "05";
    public static String doReNew = "06";
    public static String doRegain = "07";
}
