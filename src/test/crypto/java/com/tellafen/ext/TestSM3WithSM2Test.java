/*
 * Runs the TestSM3WithSM2 program and passes when its captured output holds the
 * verification-result line the assertion names.
 */
package com.tellafen.ext;

import static org.junit.Assert.assertTrue;

import com.tellafen.ext.test.TestSM3WithSM2;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TestSM3WithSM2Test {
    @Test
    public void embeddedSignatureVerifiesAgainstEmbeddedCertificate() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer and restored in finally even when main throws,
        // so later tests print normally; a failure message shows the whole output.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            TestSM3WithSM2.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").contains("验签结果：通过"));
    }
}
