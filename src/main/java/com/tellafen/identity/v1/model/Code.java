package com.tellafen.identity.v1.model;

/**
 * A named code, e.g. a bank of the bank list.
 */
public class Code {
    private final String name;
    private final String code;

    /**
     * Both fields are fixed at construction.
     */
    public Code(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Returns the name, so list adapters that show toString() display the name.
        return name;
    }
}
