// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.model.IDCardResult): the fields of the card's front.
package com.baidu.ocr.sdk.model;

public class IDCardResult {
    private final Word name, gender, ethnic, birthday, address, idNumber;

    /**
     * Filled from six array strings here; the SDK parses the service's JSON instead.
     */
    public IDCardResult(String[] f) {
        name = new Word(f[0]);
        gender = new Word(f[1]);
        ethnic = new Word(f[2]);
        birthday = new Word(f[3]);
        address = new Word(f[4]);
        idNumber = new Word(f[5]);
    }

    public Word getName() { return name; }
    public Word getGender() { return gender; }
    public Word getEthnic() { return ethnic; }
    public Word getBirthday() { return birthday; }
    public Word getAddress() { return address; }
    public Word getIdNumber() { return idNumber; }
}
