// Stand-in for the TR OCR engine SDK (com.idcard): the result of a scan, as the scan screens hand it back.
package com.idcard;

import java.io.Serializable;

public class CardInfo implements Serializable {
    private final String allinfo;
    private final String error;

    public CardInfo(String allinfo, String error) {
        this.allinfo = allinfo;
        this.error = error;
    }

    /** All fields as the engine prints them, one "label:value" per line. */
    public String getAllinfo() {
        return allinfo;
    }

    public String GetError() {
        return error;
    }
}
