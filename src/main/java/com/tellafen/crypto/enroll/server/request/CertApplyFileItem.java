package com.tellafen.crypto.enroll.server.request;

/**
 * A file item of the application form: the part is read from the file at filePath.
 */
public class CertApplyFileItem {

    /**
     * itemKey is the part name in the form. filePath is a local path, not the file's content.
     */
    private String itemKey;
    private String filePath;

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
