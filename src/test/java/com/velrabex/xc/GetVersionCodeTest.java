/*
 * Captures what GetVersionCode.main prints with no arguments by swapping System.out for a buffer.
 * The finally block restores the stream even if main throws, and the test expects exactly 3.2.0
 * after trimming.
 */
package com.velrabex.xc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class GetVersionCodeTest {
    @Test
    public void printsTheVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            GetVersionCode.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("3.2.0", printed.toString().trim());
    }
}
