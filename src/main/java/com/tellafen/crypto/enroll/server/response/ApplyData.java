/*
 * Holds one column of a submitted application as strings without validation: its internal name,
 * its display name, its width and the value entered.
 */
package com.tellafen.crypto.enroll.server.response;

/**
 * One column of the data of an application.
 */
public class ApplyData {

    private String columnNameCN;
    private String columnName;
    /**
     * The width is a string, not a number, so any parsing of it is left to the code that lays out
     * the column.
     */
    private String columnWidths;
    private String columnData;

    public String getColumnNameCN() {
        return columnNameCN;
    }

    public void setColumnNameCN(String columnNameCN) {
        this.columnNameCN = columnNameCN;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnWidths() {
        return columnWidths;
    }

    public void setColumnWidths(String columnWidths) {
        this.columnWidths = columnWidths;
    }

    public String getColumnData() {
        return columnData;
    }

    public void setColumnData(String columnData) {
        this.columnData = columnData;
    }
}
