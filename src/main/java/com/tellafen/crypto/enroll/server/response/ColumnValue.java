package com.tellafen.crypto.enroll.server.response;

/**
 * One choice of a form column: its code and its shown name.
 */
public class ColumnValue {

    /**
     * Both fields keep the server's text; codeName is the text the user sees.
     */
    private String codeId;
    private String codeName;

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }
}
