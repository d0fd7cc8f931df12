/*
 * Holds one key and text value pair of a certificate application form, the text counterpart of the
 * file item.
 */
package com.tellafen.crypto.enroll.server.request;

/**
 * A text item of the application form.
 */
public class CertApplyStringItem {

    private String itemKey;
    private String itemValue;

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemValue() {
        return itemValue;
    }

    public void setItemValue(String itemValue) {
        this.itemValue = itemValue;
    }
}
