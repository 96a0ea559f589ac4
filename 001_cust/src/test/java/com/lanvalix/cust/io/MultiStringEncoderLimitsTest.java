package com.lanvalix.cust.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * L5: the limits of MultiStringEncoder and the readable prefix of OidEncoder.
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
        for (String[] bad : new String[][] {Arrays.copyOf(thirty, 31), {new String(longest) + "a"}}) {
            try {
                encoder.encode(bad);
                fail();
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }

    @Test
    public void keepsTheOidPrefixReadable() {
        OidEncoder encoder = new OidEncoder(false, true, true);
        String encoded = encoder.encode("STD0000000ABcd");
        assertEquals("STD_", encoded.substring(0, 4));
        assertEquals(encoded.substring(4).toLowerCase(), encoded.substring(4));
        assertEquals("STD0000000ABcd", encoder.decode(encoded));
        // an oid whose first three characters are not letters is encoded whole
        assertEquals(-1, encoder.encode("12300000000001").indexOf('_'));
    }
}
