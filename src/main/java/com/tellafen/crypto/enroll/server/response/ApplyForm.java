package com.tellafen.crypto.enroll.server.response;

import java.util.List;

/**
 * One column of the application form. isNULL tells whether the column may be left empty;
 * columnValues holds the choices of a choice column, and is null for the other columns.
 */
public class ApplyForm {

    private String columnName;
    private String columnNameCN;
    private String columnType;
    /**
     * A string, not a number; it must be parsed before it is used as a size.
     */
    private String columnWidth;
    /**
     * A text flag, not a boolean, so callers have to compare its text.
     */
    private String isNULL;
    /**
     * Null, not empty, for columns that are not choices, so test for null before iterating.
     */
    private List<ColumnValue> columnValues;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnNameCN() {
        return columnNameCN;
    }

    public void setColumnNameCN(String columnNameCN) {
        this.columnNameCN = columnNameCN;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public String getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(String columnWidth) {
        this.columnWidth = columnWidth;
    }

    public String getIsNULL() {
        return isNULL;
    }

    public void setIsNULL(String isNULL) {
        this.isNULL = isNULL;
    }

    public List<ColumnValue> getColumnValues() {
        return columnValues;
    }

    public void setColumnValues(List<ColumnValue> columnValues) {
        this.columnValues = columnValues;
    }
}
