// Stand-in for the TR OCR engine SDK (com.idcard): the fields of an ID card, with the label the engine prints.
package com.idcard;

public enum TFieldID {
    NAME("姓名"), SEX("性别"), FOLK("民族"), BIRTHDAY("出生"), ADDRESS("地址"), NUM("号码"), ISSUE("签发机关"), PERIOD("有效期限");

    public final String label;

    TFieldID(String label) {
        this.label = label;
    }
}
