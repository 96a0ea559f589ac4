/*
 * Checks the bounds of MultiStringEncoder: 30 strings, or one string of 61 characters, round trip
 * through encode and decode, while 31 strings or a string of 62 characters are refused with
 * IllegalArgumentException. It also shows that the password changes the encoded form.
 */
package com.lanvalix.cust.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * L5: the limits of MultiStringEncoder.
 */
public class MultiStringEncoderLimitsTest {

    @Test
    public void refusesTooManyOrTooLongStrings() {
        MultiStringEncoder encoder = new MultiStringEncoder("pw");
        String[] thirty = new String[30];
        Arrays.fill(thirty, "x");
        assertArrayEquals(thirty, encoder.decode(encoder.encode(thirty)));
        char[] longest = new char[61];
        Arrays.fill(longest, 'a');
        String[] one = {new String(longest)};
        assertArrayEquals(one, encoder.decode(encoder.encode(one)));
        // the password scrambles: the plain encoding differs
        assertFalse(new MultiStringEncoder(null).encode(one).equals(encoder.encode(one)));
        // Each bad input is one past a limit: 31 strings, or 61 characters plus one.
        for (String[] bad : new String[][] {Arrays.copyOf(thirty, 31), {new String(longest) + "a"}}) {
            try {
                encoder.encode(bad);
                fail();
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}
