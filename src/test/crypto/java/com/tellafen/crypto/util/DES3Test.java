package com.tellafen.crypto.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Triple DES text encryption: decrypt reads back what encrypt wrote with the same short key. */
public class DES3Test {

    @Test
    public void aFiveCharacterKeyWorks() throws Exception {
        assertEquals("12345678", DES3.decrypt(DES3.encrypt("12345678", "abcde"), "abcde"));
    }
}
